/*
 * Lets the user replace the four-digit device password using three fields: the current password,
 * the new one, and a repeat of the new one. Text watchers check each field once it holds four
 * characters. The accepted current password is the value stored under
 * Config.DriverNewDevicePassword when that has four characters, otherwise the value
 * ByteUtil.getInitPassword derives from Config.StingNumber. Wrong entries lock the current field
 * for a while, and a correct current password with a matching repeat saves the new one and closes
 * the screen.
 */
package com.dortavan.swddc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;
import com.dortavan.swddc.utils.NetWorkUtil;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText old_log_in;
    private EditText new_log_in;
    private EditText verify_log_in;
    /**
     * Counts wrong current-password entries for the life of this activity; nothing here resets it,
     * so once it passes 5 every further wrong entry starts the 60-second lock.
     */
    private int errorTimes = 0;
    /**
     * Seconds left in the long lock, counted down by a runnable that reposts itself; it is
     * positive only while that countdown runs.
     */
    private int times = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the login fragment, so the three field ids below come from it.
        setContentView(R.layout.fragment_login);
        NetWorkUtil.setWindowStatusBarColor(this, android.R.color.black);


        findViewById(R.id.change_password_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        old_log_in = findViewById(R.id.old_log_in);
        old_log_in.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String oldInput = editable.toString();
                // Only a complete four-character entry is checked; clearing the field below calls
                // this watcher again with an empty string, which this test ignores.
                if (oldInput.length() == 4) {
                    String oldPassWord = ByteUtil.getInitPassword(Config.StingNumber);

                    //第一次未设时，使用默认
                    String defaultPassWord = MainActivity.preferences.getString(Config.DriverNewDevicePassword);
                    // A stored password replaces the derived initial one only when it has exactly
                    // four characters, so a missing or malformed entry falls back to the initial
                    // value.
                    if ((defaultPassWord != null) && defaultPassWord.length() == 4) {
                        oldPassWord = defaultPassWord;
                    }


                    // The entry counts as wrong only if it matches neither candidate; when nothing
                    // is stored, the comparison against null is simply false.
                    if (!oldInput.equals(oldPassWord) && !oldInput.equals(defaultPassWord)) {
                        errorTimes++;
                        old_log_in.setText("");
                        // For example, the first five wrong entries take the 3-second branch, and
                        // the sixth (errorTimes 6) starts the 60-second lock.
                        if (errorTimes > 5) {
                            times = 60;
                            old_log_in.setHint(getResources().getText(R.string.retry_60s) + " " + times + " " + getResources().getText(R.string.seconds));
                            // Ticks once per second, so the hint counts 60, 59 and on down to 1;
                            // when times reaches 0 the runnable stops reposting.
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    times--;
                                    if (times > 0) {
                                        old_log_in.setHint(getResources().getText(R.string.retry_60s) + " " + times + " " + getResources().getText(R.string.seconds));
                                        old_log_in.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                            old_log_in.setEnabled(false);
                            // Reopens the field after 60 000 ms, separately from the countdown; it
                            // resets the hint, clears the text and brings the soft keyboard back.
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    old_log_in.setEnabled(true);
                                    old_log_in.setFocusable(true);
                                    old_log_in.setFocusableInTouchMode(true);
                                    old_log_in.requestFocus();
                                    old_log_in.setHint(getResources().getText(R.string.enter_4_numbers));
                                    old_log_in.setText("");

                                    ByteUtil.showInput(old_log_in, ChangePasswordActivity.this);
                                }
                            }, 1000 * 60);
                        } else {
                            // Short lock: the field shows the error hint and stays disabled for 3
                            // seconds, then reopens with the normal prompt.
                            old_log_in.setHint(R.string.error_passwords);
                            old_log_in.setEnabled(false);
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    old_log_in.setEnabled(true);
                                    old_log_in.setFocusable(true);
                                    old_log_in.setFocusableInTouchMode(true);
                                    old_log_in.requestFocus();
                                    old_log_in.setHint(getResources().getText(R.string.enter_4_numbers));
                                    old_log_in.setText("");

                                    ByteUtil.showInput(old_log_in, ChangePasswordActivity.this);
                                }
                            }, 3000);
                        }
                    }
                }
            }
        });

        new_log_in = findViewById(R.id.new_log_in);
        new_log_in.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        verify_log_in = findViewById(R.id.verify_log_in);
        verify_log_in.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String verifyPass = editable.toString();
                // The whole change is decided when the repeat field reaches four characters; the
                // new field's watcher does nothing, so the new password is checked only here.
                if (verifyPass.length() == 4) {
                    String oldPassWord = ByteUtil.getInitPassword(Config.StingNumber);
                    String defaultPassWord = MainActivity.preferences.getString(Config.DriverNewDevicePassword);
                    if ((defaultPassWord != null) && defaultPassWord.length() == 4) {
                        oldPassWord = defaultPassWord;
                    }
                    // Reads the current field again here, so a correct value typed earlier must
                    // still be in it; a wrong value would already have been cleared by its own
                    // watcher.
                    String oldInputPass = old_log_in.getText().toString();
                    String newPass = new_log_in.getText().toString();
                    // The repeat has four characters and must equal the new field, so any saved
                    // password has exactly four. For example, new 1234 with repeat 1234 passes,
                    // while new 12345 can never match.
                    if (verifyPass.equals(newPass)) {
                        if (oldInputPass != null && (oldInputPass.equals(oldPassWord) || oldInputPass.equals(defaultPassWord))) {
                            ByteUtil.hideInput(ChangePasswordActivity.this);
                            // Stores the repeat under Config.DriverNewDevicePassword, which both
                            // screens read as the current password from then on; the keyboard is
                            // hidden first and the activity finishes after.
                            MainActivity.preferences.putString(Config.DriverNewDevicePassword, verifyPass);
                            finish();
                        } else {
                            // A wrong current password clears both the current and repeat fields
                            // and locks the current field for 3 seconds; this path does not add to
                            // errorTimes.
                            old_log_in.setText("");
                            verify_log_in.setText("");
                            old_log_in.setHint(getResources().getText(R.string.error_passwords));
                            old_log_in.setEnabled(false);
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // During a 60 s lock (times above 0) the field stays closed until it ends.
                                    if (times > 0) {
                                        return;
                                    }
                                    old_log_in.setEnabled(true);
                                    old_log_in.setFocusable(true);
                                    old_log_in.setFocusableInTouchMode(true);
                                    old_log_in.requestFocus();
                                    old_log_in.setHint(getResources().getText(R.string.enter_4_numbers));
                                    old_log_in.setText("");

                                    ByteUtil.showInput(old_log_in, ChangePasswordActivity.this);
                                }
                            }, 3000);

                        }

                    } else {
                        // When the repeat differs from the new password, only the repeat field is
                        // cleared and disabled for 3 seconds, then reopened with the re-enter
                        // prompt and the keyboard.
                        verify_log_in.setText("");
                        verify_log_in.setHint(R.string.not_match);
                        verify_log_in.setEnabled(false);
                        verify_log_in.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                verify_log_in.setEnabled(true);
                                verify_log_in.setFocusable(true);
                                verify_log_in.setFocusableInTouchMode(true);
                                verify_log_in.requestFocus();
                                verify_log_in.setHint(getResources().getText(R.string.re_enter_4_numbers));
                                verify_log_in.setText("");
                                ByteUtil.showInput(verify_log_in, ChangePasswordActivity.this);
                            }
                        }, 3000);
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
