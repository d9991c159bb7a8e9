/*
 * Supplies list rows for a JSONArray of notifications: each row shows the trimmed content.title
 * and loads content.image through Universal Image Loader. setData replaces the array and asks the
 * list to redraw, and getCount treats a null array as empty.
 */
package vn.tormerex.game.sdk.mysoha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.tormerex.game.sdk.utils.Utils;

public class NotificationAdapter extends BaseAdapter {
    Activity mActivity;
    JSONArray mListNotification;
    LayoutInflater mInflater;
    DisplayImageOptions mDisplayImageOptions;

    public NotificationAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        // Shows the ic_mysoha drawable while loading, caches in memory and on disk, and decodes to
        // RGB_565 with integer downsampling to save memory.
        mDisplayImageOptions = new DisplayImageOptions.Builder().displayer(new SimpleBitmapDisplayer())
                .showStubImage(Utils.getDrawableByName("ic_mysoha", mActivity)).cacheInMemory().cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    }

    public void setData(JSONArray listNotification) {
        mListNotification = listNotification;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListNotification == null ? 0 : mListNotification.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the JSON; each row's JSON object is available as that
        // row view's tag instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and only a missing view is inflated, so every field must be set
        // again below.
        if (convertView == null) {
            convertView = mInflater.inflate(Utils.getLayoutByName("row_notify", mActivity), null);
        }
        
        // parse du lieu
        try {
            JSONObject notification = mListNotification.getJSONObject(position);
            // The tag is set before title and image are read, so a row whose content lacks a field
            // still carries its object, although it may keep the text and image of the row it was
            // recycled from.
            convertView.setTag(notification);
            String title = notification.getJSONObject("content").getString("title").trim();
            String img = notification.getJSONObject("content").getString("image");

            ((TextView) convertView.findViewById(Utils.getIdByName("tv_title_notification", mActivity)))
                    .setText(title);
            ImageLoader.getInstance().displayImage(img,
                    (ImageView) convertView.findViewById(Utils.getIdByName("img_notification", mActivity)),
                    mDisplayImageOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
