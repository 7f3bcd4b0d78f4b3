/*
 * Base fragment for music screens that owns one music-detail dialog and sends download-dialog
 * calls to DialogDownloadDetail. The detail dialog is built in onCreate, so showDialogDetailMusic
 * works only after onCreate has run. The download methods need no setup here and all act on the
 * object returned by DialogDownloadDetail.Companion.getInstance().
 */
package com.syneno.slideshow.fragment.music;

import android.os.Bundle;

import com.syneno.slideshow.dialog.DialogDownloadDetail;
import com.syneno.slideshow.dialog.DialogMusicDetail;
import com.syneno.slideshow.fragment.MySupportFragment;
import com.syneno.slideshow.models.music.Music;
import com.syneno.slideshow.viewmodel.DialogViewModel;

import java.util.Objects;

public class MusicBaseFragment extends MySupportFragment {
    public DialogMusicDetail dialogMusicDetail;

    public MusicBaseFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull makes creation fail at once with a NullPointerException if the fragment
        // has no context yet.
        dialogMusicDetail = new DialogMusicDetail(Objects.requireNonNull(getContext()));
    }

    public void showDialogDetailMusic(Music music) {
        dialogMusicDetail.showDialog(music);
    }

    public void showDialogDownload() {
        // Shows the download dialog with no view model; the overload below passes one in.
        DialogDownloadDetail.Companion.getInstance().showDialog(getContext(), null);
    }

    public void showDialogDownload(DialogViewModel progressViewModel) {
        DialogDownloadDetail.Companion.getInstance().showDialog(getContext(), progressViewModel);
    }

    public void hideDownload() {
        DialogDownloadDetail.Companion.getInstance().hideDialog();
    }

    public void setProgress(float progress) {
        DialogDownloadDetail.Companion.getInstance().setProgress(progress);
    }

    public void test() {
        String s = "http://203.0.113.16:20789/uploads/category/audio/SoRangEmBietAnhConYeuEm-JuunDangDung-6217224_82d4.mp3";
        s.substring(48, 101);
    }
}
