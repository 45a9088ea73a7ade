/*
 * A Cordova plugin that runs JavaScript calls chosen by action name. It can confirm the call, show
 * a short toast, finish the activity, or decode a base64 image and save it as a PNG under the
 * camera folder on external storage. execute stores its callback context in a field, and
 * confirmCall and saveMyBitmap later report results through it, so execute must run before either
 * helper.
 */
package com.elnenix.mobile.furmall;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 该类用于接受js代码的调用
 */
@SuppressLint("SdCardPath")
public class Pluginintent extends CordovaPlugin {
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean ret = true;
        // This is stored so that confirmCall() can answer the current call.
        this.callbackContext = callbackContext;
        if (action.equals("intent")) {
            confirmCall();
        } else if (action.equals("toast")) {
            String info = args.getString(0);
            Toast.makeText(this.cordova.getActivity(), info, Toast.LENGTH_SHORT).show();
        } else if (action.equals("exit")) {
            this.cordova.getActivity().finish();
        } else if (action.equals("loadImg")) {
            String info = args.getString(0);
            savePhoto(info);
        } else {
            // Returning false tells Cordova the action name is not handled here.
            ret = false;
        }
        return ret;
    }

    private void confirmCall() {

        callbackContext.success("js调用android代码成功！！");

    }

    private void savePhoto(String info) {//info获取参数
    	// The argument is split on commas: field 0 is the file name and field 2 is the base64
    	// data, so "a.png,x,iVBOR..." saves to /sdcard/DCIM/camera/a.png, and field 1 is never
    	// read.
    	byte[] buffer = Base64.decode(info.split(",")[2], Base64.DEFAULT);
    	// decodeByteArray returns null when the bytes do not form an image, and saveMyBitmap
    	// reports that as "Not an image".
    	Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    	saveMyBitmap(bitmap, info.split(",")[0]);
    }

    @SuppressLint("SdCardPath")
    public void saveMyBitmap(Bitmap mBitmap, String bitName) {
        File f = new File("/sdcard/DCIM/camera");
        if (!f.exists()) {
            f.mkdirs();
        }
        File f2 = new File("/sdcard/DCIM/camera/" + bitName.trim());
        try {
            String basePath = f.getCanonicalPath() + File.separator;
            // Comparing canonical paths stops names such as "../x" from writing outside the camera
            // folder.
            if (!f2.getCanonicalPath().startsWith(basePath)) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (mBitmap == null) {
            callbackContext.error("Not an image");
            return;
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
            return;
        }
        // PNG is lossless, so the quality value of 100 has no effect; a failed compress, flush or
        // close leaves saved false and no toast is shown.
        boolean saved = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        if (saved) {
            Toast.makeText(this.cordova.getActivity(), "图片保存成功，在内存卡/DCIM/camera文件夹下！", Toast.LENGTH_LONG)
                    .show();
        }
    }

}
