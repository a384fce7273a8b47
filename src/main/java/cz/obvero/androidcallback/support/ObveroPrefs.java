package cz.obvero.androidcallback.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cz.obvero.androidcallback.R;

/**
SUMMARY
 Pro zpracovani jednotlivych parametru jsou navrzeny metody:
  -> get<parametr>Settings()
 Pokud doslo k umazani parametru ze systemu, je k dispozici metoda
  -> reloadSettings()
 kterou se zaktualizuji jednotlive promenne v teto tride.
 Pokud je zadostiva konfigurace, je k dispozici logicka metoda
  -> isValid()
 ktera vraci TRUE, pokud je konfigurace validni a je vse v poradku.
*/
public class ObveroPrefs implements ActivityCompat.OnRequestPermissionsResultCallback {
    private String user;
    private String password;
    private String callbackInitMethod;
    private boolean smsConfirmation;
    private String backNum;
    private String obveroPIN;
    public  String obveroPublicNumber;
    public  String defaultCallMethod;
    public  String standbyCallMethod;
    public  boolean useLastCallMethodFromHistory;
    public  boolean changeChooseContactBehavior;
    public final String smsCallbackNum = "+420773080830";
    private Context ctx;

    private final int REQUEST_CODE_FOR_READ_SMS_PERMISSION = 120;

    private Activity parentActivity = null;

    /**
     * The cast throws when ctx is not an Activity. The catch leaves parentActivity null, so no
     * permission dialog or request is ever made from a non-Activity context.
     */
    public ObveroPrefs(Context ctx){
        try{
            parentActivity = (Activity)ctx;
        } catch (Exception e){
            //it's ok, caller haven't an activity
        }
        this.ctx = ctx;
        // Must run before the backNum check below, because backNum stays null until the
        // preferences are read.
        reloadSettings();
        // Only runs when no callback number is stored yet; an empty string counts as unset.
        if (backNum.length() == 0){
            // With READ_SMS granted, the SIM's number is stored at once. Without it, a request is
            // only made when an Activity is available.
            int permissionCheck = ContextCompat.checkSelfPermission(this.ctx, Manifest.permission.READ_SMS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED){
                storeBackNumFromSIM();
            } else {
                //permission is not granted
                if (parentActivity != null){
                    // When the system reports that no rationale is needed, the request waits for
                    // the user to press OK in the dialog. Otherwise it is made directly.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, Manifest.permission.READ_SMS)){
                        showMessageOKCancel(ctx.getString(R.string.read_sms_permission_appeal),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The result is delivered to the activity's own callback.
                                        // The activity passes it on to this object's handler,
                                        // matched by the 120 request code.
                                        ActivityCompat.requestPermissions(parentActivity,
                                                new String[]{Manifest.permission.READ_SMS},
                                                REQUEST_CODE_FOR_READ_SMS_PERMISSION);
                                    }
                                });
                    } else {
                        ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.READ_SMS}, REQUEST_CODE_FOR_READ_SMS_PERMISSION);
                    }
                }
            }
        }
    }

    /**
     * Stores the SIM's own number as the callback number; nothing when the SIM gives none.
     */
    private void storeBackNumFromSIM(){
        String backNumFromSIM = tryToGetPhoneNumber();
        if (backNumFromSIM != null && backNumFromSIM.length() != 0){
            SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(this.ctx);
            SharedPreferences.Editor edit_prefs = prefs_mngr.edit();
            edit_prefs.putString("pref_other_back_num", backNumFromSIM);
            edit_prefs.commit();
        }
    }

    private String tryToGetPhoneNumber(){
        TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // May return null or an empty string when the SIM does not expose its number.
        return tMgr.getLine1Number();
    }

    //poskytuje zrekejsi zpusob vyzadani oprav od uzivatele "moznost povoleni odmítnuta - chcete povolit?"
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener myListener) {
        // Needs a non-null parentActivity; it is only called from the branch that checks this.
        new AlertDialog.Builder(parentActivity)
                .setMessage(message)
                .setPositiveButton("OK", myListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Callback for requesting permissions to read SMS
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code is ignored. The single case cannot fall through to another.
        switch (requestCode){
            case REQUEST_CODE_FOR_READ_SMS_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storeBackNumFromSIM();
                }
                else {
                    Toast.makeText(ctx, "Permission READ SMS denied by user.", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Refreshes every cached field from the default SharedPreferences. Each getter below supplies
     * the default used when a key is absent.
     */
    private void reloadSettings(){
        user = getUser();
        password = getPassword();
        callbackInitMethod = getSendMethodSettings();
        smsConfirmation = getSendSMSConfirmationSettings();
        backNum = getBackNum();
        obveroPIN = getObveroPin();
        obveroPublicNumber = getObveroPublicNumber();
        defaultCallMethod = getDefaultCallMethod();
        standbyCallMethod = getStandbyCallMethod();
        useLastCallMethodFromHistory = getUseLastCallMethodFromHistorySettings();
        changeChooseContactBehavior = getChangeChooseContactBehaviorSettings();
    }

    /**
     * Returns "?" until a status has been stored.
     */
    public String getLastKnownCreditStatus(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("last_known_credit_state", "?");
    }

    public void setLastKnownCreditStatus(String credit_balance){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit_prefs = prefs_mngr.edit();
        edit_prefs.putString("last_known_credit_state", credit_balance);
        // commit() writes synchronously, so an immediate read sees the new value.
        edit_prefs.commit();
    }

    public String getDefaultCallMethod(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_set_default_mode", "actual_mode");
    }
    public String getStandbyCallMethod(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_set_standby_mode", "direct_call_mode");
    }
    public boolean getUseLastCallMethodFromHistorySettings(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getBoolean("pref_set_use_last_mode_for_number_if_is_in_history", false);
    }
    public boolean getChangeChooseContactBehaviorSettings(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getBoolean("pref_set_choose_contact_behavior", false);
    }
    public String getUser(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_sec_user", "");
    }
    public String getPassword(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_sec_password", "");
    }
    public String getBackNum(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_other_back_num", "");
    }
    public String getObveroPin(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_sec_obvero_pin", "");
    }
    public String getSendMethodSettings(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_sec_callback_behavior", "send_settings_via_data_only");
    }
    public boolean getSendSMSConfirmationSettings(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getBoolean("pref_sec_callback_confirmation", true);
    }

    public String getObveroPublicNumber(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_adv_public_number", "");
    }
    /**
     Je-li aplikace validne nastavena (pouze nastaveni hovoru pres Obvero API).
     */
    public boolean isValidForObveroAPICallback(){
        // Each validity check re-reads all preferences first, so edits made elsewhere since
        // construction are taken into account.
        reloadSettings();
        return (backNum.length() != 0 && user.length() != 0 && password.length() != 0);
    }
    /**
     Je-li aplikace validne nastavena (pouze Obvero user, password).
     */
    public boolean isValidForObveroAPI(){
        reloadSettings();
        return (user.length() != 0  && password.length() != 0);
    }
    /**
     Je-li aplikace validne nastavena (pouze nastaveni hovoru pres SMS)
     */
    public boolean isValidForSMSCallback(){
        reloadSettings();
        return (backNum.length() != 0  && obveroPIN.length() != 0);
    }

    /**
     Je-li aplikace validne nastavena pro routovani hovoru.
     */
    public boolean isValidForRoutingAndParallelRinging(){
        reloadSettings();
        return (obveroPublicNumber.length() != 0);
    }

    /**
     Je-li aplikace validne nastavena (pouze pro prime volani).
     */
    public boolean isValidForDirectCall(){
        // Direct calling needs no stored settings, so it always counts as configured.
        return true;
    }
    /**
     Je-li aplikace validne nastavena.
     */
    public boolean isValid(){
        // True when either callback path is fully set. The SMS check only runs when the API one
        // fails, and API credentials alone are not enough.
        return (isValidForObveroAPICallback() || isValidForSMSCallback());
    }

    public String getDialerIntegrationLevel(){
        SharedPreferences prefs_mngr = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs_mngr.getString("pref_set_adv_dialer_integration", "without_integration");
    }
}
