/*
 * Shows a bundled semicolon-separated sample file and lets the user import a chosen file in that
 * layout or get a copy of the sample. onCreateView loads the sample asset into the example text
 * view. onClick sends the restore button to isTrashLearned, which skips the header line, splits
 * every following line and hands each row to importRow. importRow picks one of the inherited
 * TransactionSaver methods by column count. The download button copies the asset to a file, then
 * either offers it as a mail attachment or opens it with a view intent, depending on the API
 * level.
 */
package com.beldetec.money.migration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.file.FileBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportFragment extends TransactionSaver implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_import, parent, false);

        view.findViewById(R.id.button_restore).setOnClickListener(this);
        view.findViewById(R.id.button_download).setOnClickListener(this);

        try {
            // The whole asset is read into one buffer sized by available(). An IOException is
            // rethrown unchecked, so a missing asset stops view creation.
            InputStream is = getMainActivity().getAssets().open("handy_csv_example.csv");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            ((TextView) view.findViewById(R.id.example_txt)).setText(text);

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.button_restore) {
            isTrashLearned();
        } else if (view.getId() == R.id.button_download) {
            // On API 24 and above the sample goes out through a mail chooser. Below that it is
            // written to app-internal storage and opened with a view intent.
            if (Build.VERSION.SDK_INT >= 24) {
                shareExampleFile();
            } else {
                viewExampleFile();
            }
        }
    }

    private void shareExampleFile() {

        // Both copy paths only check the write permission and show a message; neither requests it.
        if (!AppUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMessage(getString(R.string.storage_write_permission_required));
            return;
        }

        // The folder is read from default preferences under key "S65", and an empty value stops
        // with a toast. The file name is appended with no separator, so "/sdcard/backup/" yields
        // "/sdcard/backup/handy_csv_example.csv".
        String outputFolder = BaseActivity.getDefaultPrefs().getString("S65", "");
        if ("".equals(outputFolder)) {
            getMainActivity().showShortToast("Backup folder is undefined");
            return;
        }

        File file = new File(outputFolder + "handy_csv_example.csv");

        try {
            InputStream in = getMainActivity().getAssets().open("handy_csv_example.csv");
            OutputStream out = new FileOutputStream(file);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception ex) {
            // Copy failures are only logged, and the intent below is still started.
            ex.printStackTrace();
        }

        // The recipient is read from preference "S4"; with no stored value the mailto address is
        // empty.
        String mailTo = BaseActivity.getDefaultPrefs().getString("S4", "");

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailTo, null));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Handy Money data import example");
        intent.putExtra(Intent.EXTRA_TEXT, "May the Force be with you & good luck!");
        startActivity(Intent.createChooser(intent, "Send example file:"));
    }

    private void viewExampleFile() {

        if (!AppUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMessage(getString(R.string.storage_write_permission_required));
            return;
        }

        File file = new File(getMainActivity().getFilesDir(), "handy_csv_example.csv");

        try {
            InputStream in = getMainActivity().getAssets().open("handy_csv_example.csv");
            OutputStream out = getMainActivity().openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This URI is built from the same files directory and file name as the file written above,
        // so both refer to the same location.
        intent.setDataAndType(Uri.parse("file://" + getMainActivity().getFilesDir() + "/handy_csv_example.csv"), "text/plain");
        startActivity(intent);
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, writing only the count actually
     * read. The caller closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void isTrashLearned() {

        if (getMainActivity().isActionBlocked()) {
            getMainActivity().showActionBlockedMessage();
            return;
        }

        FileBox filePath = (FileBox) getView().findViewById(R.id.file_dump);
        // When validation fails, the import stops without any message from this method.
        if (!filePath.validate()) {
            return;
        }

        String path = filePath.getTextValue();

        BufferedReader br = null;
        try {

            br = new BufferedReader(new FileReader(path));
            String line = "";
            String separator = ";";

            // An empty file makes both reads return null, so no row is imported but success is
            // still shown.
            br.readLine(); //skip headers

            while ((line = br.readLine()) != null) {
                // String.split drops trailing empty strings, so "a;b;;" gives 2 columns, not 4,
                // and that count decides the branch taken in importRow.
                String[] row = line.split(separator);
                importRow(row);
            }

            // Reached only if every row imports. Any exception raised by importRow shows "ERROR
            // 3", and rows already handled are not undone here.
            showMessage(getString(R.string.done_successfully));

        } catch (FileNotFoundException e) {
            showMessage("ERROR 1: " + e.getMessage());

        } catch (IOException ex) {
            showMessage("ERROR 2: " + ex.getMessage());

        } catch (Exception ex) {
            showMessage("ERROR 3: " + ex.getMessage());

        }  finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void importRow(String[] row) {

        // the row layout is chosen by the number of columns
        if (row.length == 12) {
            // With 12 columns only indices 0 to 7 are passed on.
            addLoan(row[2], row[1], row[7], row[3], row[0], row[5], row[4], row[6]);

        } else if (row.length == 11) {
            addTransactionWithSubcategory(row[2], row[1], row[7], row[3], row[0], row[9], row[10], row[8]);

        } else if (row.length == 9) {
            addTransaction(row[2], row[1], row[7], row[3], row[0], row[8]);

        } else {
            // Every other column count lands here, including 10. Indices 0 to 4 are always read,
            // so a row with fewer than 5 columns throws and ends the import.
            saveTransaction(
                    row[2],
                    row[1],
                    row.length > 7 ? row[7] : null,
                    row[3],
                    row[0],
                    row.length > 5 ? row[5] : null,
                    null,
                    row[4],
                    null,
                    row.length > 6 ? row[6] : null,
                    null
            );
        }
    }
}
