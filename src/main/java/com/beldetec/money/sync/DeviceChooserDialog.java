/*
 * Wraps a single-choice AlertDialog that lists discovered devices by name. A name-to-address map
 * is kept beside the adapter, so the row index reported for a tap can be turned back into an
 * address. Callers add and remove entries as endpoints appear and vanish, then read getDeviceName
 * and getAddress from inside the click listener given to the constructor.
 */
package com.beldetec.money.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

public class DeviceChooserDialog {

    private final AlertDialog dialog;
    private final Context context;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Keyed by display name, so two devices with the same name keep only the last address here
     * while the adapter shows both rows.
     */
    private final android.support.v4.util.ArrayMap<String, String> addressByName;

    public DeviceChooserDialog(Context context, AlertDialog.Builder builder, DialogInterface.OnClickListener clickListener) {
        this.context = context;
        this.addressByName = new android.support.v4.util.ArrayMap<>();
        this.deviceAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        builder.setAdapter(deviceAdapter, clickListener);
        this.dialog = builder.create();
    }

    public String getDeviceName(int which){
        return deviceAdapter.getItem(which);
    }

    public void resetAdapter(){
        deviceAdapter.clear();

    }

    /**
     * Scans every entry and keeps the last one whose address matches; an unknown address leaves
     * both the map and the list untouched.
     */
    public void removeDevice(String address) {
        int index = -1;
        String name = null;
        for(int i = 0; i < addressByName.size(); i++){
            if(address.equals(addressByName.valueAt(i))){
                name = addressByName.keyAt(i);
                index = i;
            }
        }
        if(index > -1) {
            addressByName.removeAt(index);
            deviceAdapter.remove(name);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    public void addDevice(String name, String address){
        addressByName.put(name, address);
        deviceAdapter.add(name);
    }

    public void show(){
        dialog.show();
    }


    public boolean hasIndex(int i) {
        // Only the upper bound is checked, because callers pass the index the dialog itself
        // reported for a tap.
        return i < deviceAdapter.getCount();
    }

    public String getAddress(int item) {
        return addressByName.get(getDeviceName(item));
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public void dismissIfShowing() {
        if(dialog.isShowing())
            dialog.dismiss();
    }
}
