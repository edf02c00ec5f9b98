/*
 * Fragment that shows the driver's profile image, full name, phone and preferred navigation app,
 * and lets the driver edit the name and phone. Editing takes two presses of the same button: the
 * first enables both inputs, the second checks them and asks for confirmation. On confirmation,
 * the name is written to the account, the phone to shared preferences, and both are sent through
 * the host NavigationActivity. The other buttons hand off to the host through
 * FragmentSettingsListener, which onAttach requires. The navigation label is refreshed by the
 * NavigationAppDialog callbacks.
 */
package cu.pyxel.dtaxidriver.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cu.pyxel.dtaxidriver.R;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.utils.NavigationAppDialog;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;

import java.io.File;

/****************************************************************************************************************
 * In this layout the user may change its personal data or change the own profile image.                        *
 */

public class Settings extends ParentOfAllFragment implements View.OnClickListener, NavigationAppDialog.NavigationDialogCallback {

    /**
     * Snapshot of the name and phone as last read by loadData; the cancel button of the
     * confirmation dialog puts these back into the inputs.
     */
    String fullName;
    String phone;

    private ImageView imageView;
    private ImageButton editButton;
    private EditText fullnameInput;
    private EditText phoneInput;
    /**
     * Stays false until the first press of the edit button enables the inputs; either confirmation
     * dialog button sets it back to false.
     */
    private boolean isEditing = false;

    /**
     * Assigned in onAttach and cleared in onDetach, so the click handlers that call it only work
     * while the fragment is attached.
     */
    private FragmentSettingsListener mListener;

    private String mParam1;
    private String mParam2;

    /**
     * Preferences file named after the app name string; it holds both the current navigation app
     * key and the driver phone key.
     */
    private SharedPreferences sharedPref;

    private View view;



    /**
     * The host activity must implement this, otherwise attaching fails with a RuntimeException.
     */
    public interface FragmentSettingsListener {
        void closeDriverSession();
        void changeProfileImage();
        void changePassword();
        void showMyServerLocation();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Settings.
     */
    public static Settings newInstance(String param1, String param2) {
        // Arguments go into a bundle under "param1" and "param2", and onCreate reads them back
        // under the same keys.
        Settings fragment = new Settings();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built without newInstance; the two fields
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_settings, container, false);

        imageView = view.findViewById(R.id.iv_profile_mini);

        // This must be assigned before loadData runs below, because loadData reads the phone from
        // it.
        sharedPref = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        view.findViewById(R.id.bt_change_pass).setOnClickListener(this);
        view.findViewById(R.id.bt_sign_out).setOnClickListener(this);
        view.findViewById(R.id.bt_about_app).setOnClickListener(this);
        view.findViewById(R.id.current_navigation_app).setOnClickListener(this);
        // This is the same view that is stored in editButton below; its icon switches between edit
        // and done.
        view.findViewById(R.id.bt_edit_confirm).setOnClickListener(this);
        view.findViewById(R.id.tv_localizarme).setOnClickListener(this);
        imageView.setOnClickListener(this);

        editButton = view.findViewById(R.id.bt_edit_confirm);
        fullnameInput = view.findViewById(R.id.et_full_name_setting);
        phoneInput = view.findViewById(R.id.et_phone_number_setting);

        getActivity().setTitle(R.string.configuracion);

        // Null means no navigation app has been chosen yet.
        String navAppsName = getActivity()
                .getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(getResources().getString(R.string.key_current_navigation), null);

        Log.i("☺☻ navigator ☻☺", (null == navAppsName) ? "ninguno" : navAppsName);

        if (navAppsName != null) {
            TextView textView = view.findViewById(R.id.current_navigation_app);
            // Label format is the prefix, a space and the app name, the same format the
            // start*Navigation callbacks use.
            textView.setText(getResources().getString(R.string.preferred_navigation_app) + " " + navAppsName);
        } else {
            TextView textView = view.findViewById(R.id.current_navigation_app);
            textView.setText(getResources().getString(R.string.preferred_navigation_app) + "Ninguno");
        }

        // Runs last, after the inputs and image views are found, because it fills them.
        loadData();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment cannot forward any action without this listener, so attaching to a host
        // that doesn't implement it fails at once.
        if (context instanceof FragmentSettingsListener) {
            mListener = (FragmentSettingsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void loadData() {

        // When no Variables instance exists, nothing is loaded and the views keep their layout
        // defaults.
        Variables variables = Variables.getTheInstance();

        if (variables != null) {
            if (variables.getmUserProfileImage() != null) {
                // The image comes from a fixed profile.png under the storage path plus
                // DRIVER_DB_PATH. It is shown only if a profile image is recorded and the file
                // exists.
                File file = new File(variables.getStoragePath() + FileHandler.DRIVER_DB_PATH + "profile.png");

                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                }
            }

            if (variables.getUserName() != null) {

                // The name is read from the account. The phone is read from preferences and falls
                // back to "None" if it was never saved.
                fullName = AccountHandler.getAccountInfo(getContext(), Variables.getTheInstance().getUserName()).personName;
                phone = sharedPref.getString(getResources().getString(R.string.key_driver_phone), "None");

                fullnameInput.setText(fullName);
                phoneInput.setText(phone);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_edit_confirm:
                // The second press goes to changeUserData. If validation fails or the dialog is
                // dismissed, isEditing stays true and the inputs stay enabled.
                if (isEditing) {
                    changeUserData();
                } else {
                    editButton.setImageResource(R.drawable.ic_done_black_24dp);
                    fullnameInput.setEnabled(true);
                    phoneInput.setEnabled(true);
                    isEditing = true;
                }
                break;

            case R.id.iv_profile_mini:
            // Both ids lead to the same profile image change in the host.
            case R.id.iv_children_button:
                mListener.changeProfileImage();
                break;

            case R.id.bt_change_pass:
                mListener.changePassword();
                break;

            case R.id.bt_sign_out:
                mListener.closeDriverSession();
                break;

            case R.id.current_navigation_app:
                // Passing this as the callback means choosing an app calls one of the
                // start*Navigation methods below, which rewrite the label.
                NavigationAppDialog dialog = new NavigationAppDialog(getActivity(), true);
                dialog.showDialog(this);
                break;

            case R.id.tv_localizarme:
                requestMyLocationToServer();
                break;

            case R.id.bt_about_app:
                goToAcercaDe();
                break;
        }
    }

    /**
     * Only delegates; the host decides how the location is requested and shown.
     */
    private void requestMyLocationToServer() {
        /*
        * pedir le a NA que muestre mi ultima ubicacion en el servidor */

        mListener.showMyServerLocation();
    }

    @Override
    public void startOsmandNavigation() {
        // Only the label is updated here, using the same prefix-and-name format as onCreateView.
        TextView textView = view.findViewById(R.id.current_navigation_app);
        textView.setText(getResources().getString(R.string.preferred_navigation_app) + " " + getResources().getString(R.string.osman_app));
    }

    @Override
    public void startMagicEarthNavigation() {
        TextView textView = view.findViewById(R.id.current_navigation_app);
        textView.setText(getResources().getString(R.string.preferred_navigation_app) + " " + getResources().getString(R.string.magic_earth_app));
    }

    @Override
    public void startMapsMeNavigation() {
        TextView textView = view.findViewById(R.id.current_navigation_app);
        textView.setText(getResources().getString(R.string.preferred_navigation_app) + " " + getResources().getString(R.string.maps_me_app));
    }

    private void changeUserData() {

        // An empty name or phone returns silently, without a message and still in edit mode.
        if (fullnameInput.getText() == null || fullnameInput.getText().toString().isEmpty() ||
                phoneInput.getText() == null || phoneInput.getText().toString().isEmpty())
            return;

        // Phones shorter than six characters are rejected with a toast, for example "12345" (5)
        // fails and "123456" passes.
        if (phoneInput.getText().toString().length() < 6) {
            ToastGenerator.getInstance(getContext()).showMessage("Número de teléfono inválido", 3);

            return;
        }

        // The dialog is cancelable, so Back or an outside tap closes it without running either
        // listener, and the fragment stays in edit mode.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_request_changes)
                .setCancelable(true)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Edit mode is closed before saving, so the inputs are disabled while
                        // doUpdateUser runs.
                        editButton.setImageResource(R.drawable.ic_edit);
                        fullnameInput.setEnabled(false);
                        phoneInput.setEnabled(false);
                        isEditing = false;

                        doUpdateUser(fullnameInput.getText().toString(), phoneInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Restores the values that loadData last read, discarding what was typed.
                        fullnameInput.setText(fullName);
                        phoneInput.setText(phone);

                        editButton.setImageResource(R.drawable.ic_edit);
                        fullnameInput.setEnabled(false);
                        phoneInput.setEnabled(false);
                        isEditing = false;

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Assumes the host activity is a NavigationActivity and the application is a DtaxiDriver; both
     * casts throw otherwise.
     */
    private void doUpdateUser(String name, String phone) {

        ((NavigationActivity)getActivity()).showProgress(true);

        DtaxiDriver application = (DtaxiDriver) getActivity().getApplication();

        // The new name is kept in the account, where loadData reads it. The phone is kept in
        // shared preferences under key_driver_phone, the same key loadData reads.
        AccountHandler.updateAccount(getActivity(), Variables.getTheInstance().getUserName(), AccountHandler.getAccountInfo(getActivity(), Variables.getTheInstance().getUserName()).password, name, null);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getResources().getString(R.string.key_driver_phone), phone);
        // apply writes the preference asynchronously, but the in-memory value is visible to later
        // reads at once.
        editor.apply();

        ((NavigationActivity)getActivity()).actionsCenter.updateUser(name, phone, application, (NavigationActivity)getActivity(), 500);
    }

    /**
     * Opens the about screen on top; this fragment stays in place underneath.
     */
    private void goToAcercaDe(){
        Intent intent = new Intent(getContext(), AboutUsActivity.class);
        startActivity(intent);
    }
}
