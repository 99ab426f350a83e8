package app.lock;

/**
 * An event for the terminal's onMessageEvent; it carries nothing.
 */
public class BusEvent {
}
