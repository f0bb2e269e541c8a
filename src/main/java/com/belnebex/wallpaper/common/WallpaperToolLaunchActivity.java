/*
 * Serves as the launcher entry point. On create it reads the classic-UI preference: when it is
 * off, the activity forwards to I2WMainActivity and finishes without ever showing its layout; when
 * it is on, it shows two buttons. One opens a system content picker and hands the chosen image
 * URI, with read permission and a flag saying it did not come from a share, to
 * WallpaperToolMainActivity; the other switches to the new UI. The class also builds the info
 * dialog that the classic screens show.
 */
package com.belnebex.wallpaper.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.belnebex.wallpaper.R;
import com.belnebex.wallpaper.WallpaperToolMainActivity;
import com.belnebex.wallpaper.v2.I2WMainActivity;
import com.belnebex.wallpaper.v2.I2WPreferences;
import com.belnebex.wallpaper.v2.util.AboutDialogFragment;

/**
 * メインメニューとして起動されるアクティビティです。
 * 古典的UIが選ばれていなければ新UIを開き、選ばれていれば画像の選択と新UIへの切り替えのメニューを表示します
 */
public class WallpaperToolLaunchActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    /** 共有を経ずに開いたことを古典的UIのメイン画面に伝えるエクストラ */
    private static final String EXTRA_OPEN_WITHOUT_SHARING = "open_without_sharing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return after finish keeps setContentView and the click listeners from running on an
        // activity that is closing.
        if (!I2WPreferences.isUseClassicUi(this, PreferenceManager.getDefaultSharedPreferences(this))) {
            startActivity(new Intent(this, I2WMainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.launch_classic);
        findViewById(R.id.btnLaunchPickImage).setOnClickListener(this);
        findViewById(R.id.btnLaunchNewUI).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLaunchPickImage) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // When no installed app handles GET_CONTENT for images, startActivityForResult
                // throws and the catch shows a toast instead.
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.msg_no_image_picker, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.btnLaunchNewUI) {
            // 古典的UIの設定は新UIが起動時に解除する
            startActivity(new Intent(this, I2WMainActivity.class));
            // Finishing here means Back from the new UI does not return to this classic menu.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a result without a URI is ignored and the
        // menu simply stays open.
        if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Intent intent = new Intent(this, WallpaperToolMainActivity.class);
        intent.setData(data.getData());
        // Passes the read grant that came with the picked URI on to the next activity, which would
        // otherwise be unable to open a content URI it did not receive itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(EXTRA_OPEN_WITHOUT_SHARING, true);
        // This activity does not finish, so Back from the main screen comes back to the menu.
        startActivity(intent);
    }

    /**
     * 古典的UIの画面が表示する情報ダイアログを作成します
     */
    public static Dialog createInfoDialog(Activity activity) {
        // The OK button has no listener and only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.lbl_dialog_info_title)
                .setView(AboutDialogFragment.createInnerView(activity))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
