package in.co.norvivia.ilock_key.app_list;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import b.b.c.h;
import b.l.a.j;
import b.l.a.r;

import app.ilock.terminal.TerminalFragment;
import app.lock.otp.OtpTerminalFragment;
import app.ble.lockterminal.LockTerminalFragment;

import in.co.norvivia.ilock_key.R;

public class ListBleActivity extends h {
  public Fragment fragment;
  public j manager;
  public String deviceaddress = "",ilockId = "";
  public String ActivityFrom = "";

  @Override
  public void onBackPressed() {
    try{
      f.a();
    }catch (Exception e){
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_activity_ble);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    if(getIntent().getExtras() != null) {
      deviceaddress = getIntent().getStringExtra("deviceaddress");
      ilockId = getIntent().getExtras().getString("ilockid");
      ActivityFrom = getIntent().getExtras().getString("ActivityFrom");
    }else
      Toast.makeText(this, "Values Are Missing..", Toast.LENGTH_SHORT).show();
    // The same three values go to every fragment. Without extras they stay "", and getStringExtra
    // can still yield null when a key is absent.
    Bundle args = new Bundle();
    args.putString("deviceaddress", deviceaddress);
    args.putString("ilockid", ilockId);
    args.putString("ActivityFrom", ActivityFrom);
    // ActivityFrom selects the terminal fragment: "OTP" and "AUTO" each get their own, and
    // anything else, including null or a missing extra, opens LockTerminalFragment. Calling equals
    // on the literal keeps a null ActivityFrom from throwing.
    if("OTP".equals(ActivityFrom) && !ActivityFrom.isEmpty())
    {
      manager = o();
      fragment = manager.b("OtpTerminalFragment");
      // When manager.b returns a fragment for this tag, return early so that no second instance is
      // added to R.id.content.
      if (fragment != null) return;
      fragment = new OtpTerminalFragment();
      fragment.w0(args);
      r transaction = manager.a();
      transaction.e(R.id.content, fragment, "OtpTerminalFragment", 1);
      transaction.c();
    }else if("AUTO".equals(ActivityFrom) && !ActivityFrom.isEmpty()){
      manager = o();
      fragment = manager.b("AutoTerminalFragment");
      if (fragment != null) return;
      fragment = new TerminalFragment();
      fragment.w0(args);
      r transaction = manager.a();
      transaction.e(R.id.content, fragment, "AutoTerminalFragment", 1);
      transaction.c();
    }else {
      manager = o();
      fragment = manager.b("ListTerminalFragment");
      if (fragment != null) return;
      fragment = new LockTerminalFragment();
      fragment.w0(args);
      r transaction = manager.a();
      transaction.e(R.id.content, fragment, "ListTerminalFragment", 1);
      transaction.c();
    }
  }
}
