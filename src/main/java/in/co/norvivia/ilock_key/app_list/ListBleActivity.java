/*
 * Hosts one terminal screen for a lock picked earlier. It copies the device address, lock id and
 * origin from the launching intent into a Bundle and attaches one of three fragments to
 * R.id.content. An origin of "OTP" selects OtpTerminalFragment, "AUTO" selects TerminalFragment,
 * and any other value, including a missing or null one, selects LockTerminalFragment. Each
 * fragment has its own tag, and the manager is checked for that tag first, so a recreated activity
 * keeps the fragment it restored instead of stacking another.
 */
package in.co.norvivia.ilock_key.app_list;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ilock.terminal.TerminalFragment;
import app.lock.otp.OtpTerminalFragment;
import app.ble.lockterminal.LockTerminalFragment;

import in.co.norvivia.ilock_key.R;

public class ListBleActivity extends AppCompatActivity {
  public Fragment fragment;
  public FragmentManager manager;
  /**
   * These stay empty strings when the intent has no extras; if extras exist but a key is absent,
   * getString stores null instead.
   */
  public String deviceAddress = "",ilockId = "";
  public String activityFrom = "";

  @Override
  public void onBackPressed() {
    try{
      getOnBackPressedDispatcher().onBackPressed();
    }catch (Exception e){
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_activity_ble);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    if(getIntent().getExtras() != null) {
      deviceAddress = getIntent().getStringExtra("deviceaddress");
      ilockId = getIntent().getExtras().getString("ilockid");
      activityFrom = getIntent().getExtras().getString("ActivityFrom");
    }else
      Toast.makeText(this, "Values Are Missing..", Toast.LENGTH_SHORT).show();
    // The fragment gets the same three keys the intent used, which are the keys
    // ListDevicesActivity writes when it opens this screen.
    Bundle args = new Bundle();
    args.putString("deviceaddress", deviceAddress);
    args.putString("ilockid", ilockId);
    args.putString("ActivityFrom", activityFrom);
    // A null activityFrom fails every equals check, so it always reaches the final else branch.
    if("OTP".equals(activityFrom) && !activityFrom.isEmpty())
    {
      manager = getSupportFragmentManager();
      fragment = manager.findFragmentByTag("OtpTerminalFragment");
      // When findFragmentByTag returns a fragment for this tag, return early so that no second instance is
      // added to R.id.content.
      if (fragment != null) return;
      fragment = new OtpTerminalFragment();
      fragment.setArguments(args);
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.add(R.id.content, fragment, "OtpTerminalFragment");
      transaction.commit();
    }else if("AUTO".equals(activityFrom) && !activityFrom.isEmpty()){
      manager = getSupportFragmentManager();
      // This tag is not the class name, so any lookup of this fragment has to use
      // "AutoTerminalFragment", not "TerminalFragment".
      fragment = manager.findFragmentByTag("AutoTerminalFragment");
      if (fragment != null) return;
      fragment = new TerminalFragment();
      fragment.setArguments(args);
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.add(R.id.content, fragment, "AutoTerminalFragment");
      transaction.commit();
    }else {
      manager = getSupportFragmentManager();
      fragment = manager.findFragmentByTag("ListTerminalFragment");
      if (fragment != null) return;
      fragment = new LockTerminalFragment();
      fragment.setArguments(args);
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.add(R.id.content, fragment, "ListTerminalFragment");
      transaction.commit();
    }
  }
}
