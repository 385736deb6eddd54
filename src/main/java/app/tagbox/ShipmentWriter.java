/*
 * Builds text files under the app's files directory that describe the current shipment and its
 * tags: a shipment_info folder holding a summary file and a whitelist count file, and a tag_info
 * folder with one file per tag. Each method first deletes these folders, so content from an
 * earlier call is replaced. createFolders writes a fixed placeholder summary; writeShipmentData
 * writes the full set from a shipment object and a tags array. Values are right-aligned in
 * fixed-width lines after short labels.
 */
package app.tagbox;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShipmentWriter {
    /**
     * Used only to locate the files directory.
     */
    public Context context;

    public ShipmentWriter(Context mcontext) {
        context = mcontext;
    }

    /**
     * Deletes children depth first and stops at the first failure, returning false and leaving the
     * rest in place; a plain file is deleted directly.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child))) {
                    return false;
                }
        return fileOrDirectory.delete();
    }

    public void createFolders() {
        File shipmentFolder = new File(context.getFilesDir(), "shipment_info");
        if (shipmentFolder.isDirectory()) {
            Boolean file = deleteRecursive(shipmentFolder);
            Log.d("shipfolder", file + "");
        }
        shipmentFolder.mkdir();
        // tag_info is removed here but not recreated; writeShipmentData recreates it.
        File tagsFolder = new File(context.getFilesDir(), "tag_info");
        if (tagsFolder.isDirectory()) {
            Boolean file = deleteRecursive(tagsFolder);
            Log.d("tagfolder", file + "");
        }

        File file = new File(shipmentFolder, "shipment_info.txt");
        try {
            Boolean created = file.createNewFile();
            Log.d("fileTest", created + "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            // The summary holds only this fixed text until writeShipmentData replaces it.
            outputStreamWriter.append("FX Mode");
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    public void writeShipmentData(JSONObject obj, JSONArray tagsInfo) {
        String container;
        String shipmentID;
        int lengthContainer = 0;
        int lengthShipmentID = 0;

        // An empty shipment object leaves both IDs empty, which selects the "No Shipment" branch
        // below; a missing shipId key gives "" from optString with the same effect.
        if (obj.length() > 0) {
            shipmentID = obj.optString("shipId");
            lengthShipmentID = shipmentID.length();
            container = obj.optString("containerId");
            lengthContainer = container.length();

            // Only the last 10 characters of the container ID are shown
            if (lengthContainer > 10) {
                // Keeps the tail, e.g. a 14-character ID drops its first 4 characters.
                container = container.substring(lengthContainer - 10);
                lengthContainer = container.length();
            }
        } else {
            shipmentID = "";
            container = "";
        }

        File shipmentFolder = new File(context.getFilesDir(), "shipment_info");
        if (shipmentFolder.isDirectory()) {
            Boolean file = deleteRecursive(shipmentFolder);
        }
        shipmentFolder.mkdir();
        File tagsFolder = new File(context.getFilesDir(), "tag_info");
        if (tagsFolder.isDirectory()) {
            Boolean file = deleteRecursive(tagsFolder);
            Log.d("tagfolder", file + "");
        }
        tagsFolder.mkdir();
        File shipmentInfoFile = new File(shipmentFolder, "shipment_info.txt");
        try {
            shipmentInfoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(shipmentInfoFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            String crateCount;
            // An empty shipId selects the no-shipment layout even when containerId is set.
            if (!shipmentID.equals("")) {

                // Values are right-aligned after the label
                int cnIdPadding = 12 - lengthContainer;
                // Label plus padding plus value totals 16 characters, e.g. a 10-character
                // container gives 4 + 2 + 10.
                outputStreamWriter.append("CnID");
                for (int g = 0; g < cnIdPadding; g++) {
                    outputStreamWriter.append(" ");
                }
                outputStreamWriter.append(container);
                outputStreamWriter.append('\n');

                // Also 16 characters in total, but a shipId longer than 10 is not trimmed: the
                // loop then runs zero times and the line simply grows.
                int shipIdPadding = 10 - lengthShipmentID;
                outputStreamWriter.append("ShipID");
                for (int g = 0; g < shipIdPadding; g++) {
                    outputStreamWriter.append(" ");
                }
                outputStreamWriter.append(shipmentID);
                outputStreamWriter.append('\n');
                // In this branch the plural is used for every count, while the no-shipment branch
                // writes "Crate" for exactly one.
                crateCount = tagsInfo.length() + " Crates";

            } else {
                outputStreamWriter.append("No Shipment");
                outputStreamWriter.append('\n');
                if (tagsInfo.length() == 1) {
                    crateCount = tagsInfo.length() + "" + " Crate";
                } else {
                    crateCount = tagsInfo.length() + "" + " Crates";
                }
            }
            // The count is the last line and has no trailing newline.
            outputStreamWriter.append(crateCount);
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        File whiteListFile = new File(shipmentFolder, "WhiteList.txt");

        try {
            whiteListFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(whiteListFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            // The whitelist file holds only the number of tags as text, e.g. "3".
            String whiteListEntries = tagsInfo.length() + "";

            outputStreamWriter.append(whiteListEntries);
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        // The array is turned back into JSON text and reparsed, so tags are read from a separate
        // copy.
        String str_tagsInfo = tagsInfo + "";
        if ((str_tagsInfo != "") && (str_tagsInfo != null) && (str_tagsInfo != "")) {
            try {

                JSONArray tags = new JSONArray(str_tagsInfo);
                List<ScanFilter> btScanFilter = new ArrayList<>();
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    // A tag without clientId throws JSONException, which the outer catch takes,
                    // and the remaining tags are not written.
                    String clientId = tag.getString("clientId");
                    // Files are numbered from 1 in array order, e.g. the third tag goes to
                    // Tag3.txt.
                    File file = new File(tagsFolder, "Tag" + (i + 1) + ".txt");

                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                        // The null fallback is returned only when boxId is absent, so such tags
                        // skip the CrID line but still get the leading newline.
                        if (tag.optString("boxId", null) != null) {

                            String boxid = tag.getString("boxId");
                            int lengthCrate = boxid.length();
                            if (lengthCrate > 10) {
                                boxid = boxid.substring(lengthCrate - 10);
                                lengthCrate = boxid.length();
                            }
                            // Same 16-character layout as the CnID line, e.g. a 4-character box ID
                            // gets 8 spaces.
                            int crIdPadding = 12 - lengthCrate;
                            outputStreamWriter.append("CrID");
                            for (int b = 0; b < (crIdPadding); b++) {
                                outputStreamWriter.append(" ");
                            }
                            outputStreamWriter.append(boxid + "");
                        }
                        outputStreamWriter.append('\n');
                        // The tag ID follows a fixed five-space gap instead of being
                        // right-aligned.
                        outputStreamWriter.append("TagID" + "     " + clientId);
                        outputStreamWriter.append('\n');
                        outputStreamWriter.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                    }


                }
            } catch (Exception e) {
                Log.d("btError", e.toString());
            }
        }
    }
}
