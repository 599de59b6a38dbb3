/*
 * Shows the login form as a fragment, with the same three fields and checking flow as the
 * password-change screen. Here the accepted current password is the stored value under
 * Config.DriverNewDevicePassword or the value ByteUtil.getInitPassword derives from the
 * init_password string resource. Text watchers act once a field holds four characters, and wrong
 * current entries lock that field for 3 seconds, or for 60 seconds from the sixth one on. A
 * correct current password with a matching repeat moves MainActivity to its logged-in page and
 * saves the new password. Delayed runnables check isAdded so they do nothing once the fragment is
 * detached.
 */
package com.dortavan.swddc;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortavan.swddc.utils.ByteUtil;
import com.dortavan.swddc.utils.Config;

public class LoginFragment extends Fragment {
    private EditText old_log_in;
    private EditText new_log_in;
    private EditText verify_log_in;
    /**
     * Wrong current-password entries counted for this fragment instance; nothing here resets it,
     * so after five every further miss starts the 60-second lock.
     */
    private int errorTimes = 0;
    /**
     * Remaining seconds of the long lock; positive only while the countdown runs.
     */
    private int times = 0;
    private EditText login;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View loginView = inflater.inflate(R.layout.fragment_login, container, false);


        old_log_in = loginView.findViewById(R.id.old_log_in);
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
                if (oldInput.length() == 4) {
                    // The cast needs init_password to be a plain unstyled string resource, because
                    // getText returns a styled CharSequence otherwise and the cast would throw.
                    String oldPassWord = ByteUtil.getInitPassword((String) getResources().getText(R.string.init_password));

                    //第一次未设时，使用默认
                    String defaultPassWord = MainActivity.preferences.getString(Config.DriverNewDevicePassword);

                    // Unlike the password-change screen, the stored value is used as is with no
                    // length check; either it or the derived initial value is accepted, and a null
                    // stored value matches nothing.
                    if (!oldInput.equals(oldPassWord) && !oldInput.equals(defaultPassWord)) {
                        errorTimes++;
                        old_log_in.setText("");
                        // Each of the first five wrong entries gets the 3-second lock; the sixth,
                        // with errorTimes at 6, sets times to 60 and starts the long lock.
                        if (errorTimes > 5) {
                            times = 60;
                            old_log_in.setHint(getResources().getText(R.string.retry_60s) + " " + times + " " + getResources().getText(R.string.seconds));
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Returns early once the fragment is detached, since
                                    // getResources needs an attached fragment; returning here also
                                    // ends the countdown chain because nothing reposts.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    times--;
                                    if (times > 0) {
                                        old_log_in.setHint(getResources().getText(R.string.retry_60s) + " " + times + " " + getResources().getText(R.string.seconds));
                                        // Reposting every second shows 59 down to 1; at 0 the
                                        // chain ends.
                                        old_log_in.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                            old_log_in.setEnabled(false);
                            // Reopens the field 60 000 ms after the lock began, clearing it and
                            // showing the keyboard through the host activity.
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    old_log_in.setEnabled(true);
                                    old_log_in.setFocusable(true);
                                    old_log_in.setFocusableInTouchMode(true);
                                    old_log_in.requestFocus();
                                    old_log_in.setHint(getResources().getText(R.string.enter_4_numbers));
                                    old_log_in.setText("");

                                    ByteUtil.showInput(old_log_in, getActivity());
                                }
                            }, 1000 * 60);
                        } else {
                            // Short lock for the first five misses: the error hint shows, the
                            // field is disabled, then it reopens after 3 seconds with the normal
                            // prompt.
                            old_log_in.setHint(R.string.error_passwords);
                            old_log_in.setEnabled(false);
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    old_log_in.setEnabled(true);
                                    old_log_in.setFocusable(true);
                                    old_log_in.setFocusableInTouchMode(true);
                                    old_log_in.requestFocus();
                                    old_log_in.setHint(getResources().getText(R.string.enter_4_numbers));
                                    old_log_in.setText("");

                                    ByteUtil.showInput(old_log_in, getActivity());
                                }
                            }, 3000);
                        }
                    }
                }
            }
        });

        new_log_in = loginView.findViewById(R.id.new_log_in);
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


        verify_log_in = loginView.findViewById(R.id.verify_log_in);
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
                // Everything is decided when the repeat reaches four characters; the new field's
                // watcher does nothing, so a repeat that equals it fixes the new password's length
                // at four.
                if (verifyPass.length() == 4) {
                    String oldPassWord = ByteUtil.getInitPassword((String) getResources().getText(R.string.init_password));
                    String defaultPassWord = MainActivity.preferences.getString(Config.DriverNewDevicePassword);

                    // Reads the current field's text now, so the current password must still be
                    // typed there; a wrong one would already have been cleared by its own watcher.
                    String oldInputPass = old_log_in.getText().toString();
                    String newPass = new_log_in.getText().toString();
                    if (verifyPass.equals(newPass)) {
                        if (oldInputPass != null && (oldInputPass.equals(oldPassWord) || oldInputPass.equals(defaultPassWord))) {
                            // The page switch happens before the new password is saved, and
                            // nothing here removes the fragment or finishes the activity.
                            MainActivity.mainActivity.loginSuccessPage();
                            ByteUtil.hideInput(getActivity());
                            // Saved under the same key both screens read, so this becomes the
                            // accepted current password for later checks.
                            MainActivity.preferences.putString(Config.DriverNewDevicePassword, verifyPass);

                        } else {
                            // Wrong current password: both current and repeat fields are cleared
                            // and the current one is locked for 3 seconds, without adding to
                            // errorTimes.
                            old_log_in.setText("");
                            verify_log_in.setText("");
                            old_log_in.setHint(getResources().getText(R.string.error_passwords));
                            old_log_in.setEnabled(false);
                            old_log_in.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // During a 60 s lock (times above 0) the field stays closed until it ends.
                                    if (!isAdded() || times > 0) {
                                        return;
                                    }
                                    old_log_in.setEnabled(true);
                                    old_log_in.setFocusable(true);
                                    old_log_in.setFocusableInTouchMode(true);
                                    old_log_in.requestFocus();
                                    old_log_in.setHint(getResources().getText(R.string.enter_4_numbers));
                                    old_log_in.setText("");

                                    ByteUtil.showInput(old_log_in, getActivity());
                                }
                            }, 3000);

                        }

                    } else {
                        // When the repeat does not equal the new field, only the repeat field is
                        // cleared and locked for 3 seconds, then reopened with the re-enter
                        // prompt.
                        verify_log_in.setText("");
                        verify_log_in.setHint(R.string.not_match);
                        verify_log_in.setEnabled(false);
                        verify_log_in.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                verify_log_in.setEnabled(true);
                                verify_log_in.setFocusable(true);
                                verify_log_in.setFocusableInTouchMode(true);
                                verify_log_in.requestFocus();
                                verify_log_in.setHint(getResources().getText(R.string.re_enter_4_numbers));
                                verify_log_in.setText("");
                                ByteUtil.showInput(verify_log_in, getActivity());
                            }
                        }, 3000);
                    }
                }
            }
        });
        return loginView;
    }




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
