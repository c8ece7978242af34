package com.telrofen.ui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telrofen.nativo.R;

/**
 * Dialog that plays a video through a FragmentoVideo held inside it; its style fills the screen.
 * The arguments are FragmentoVideo's: an element id and an article id, where 0 means none.
 */
public class DialogoVideo extends DialogFragment
{

    /**
     * Holds the last instance made by newInstance and is cleared in onDestroyView, as in
     * DialogoGaleria.
     */
    private static DialogoVideo dialogoVideo;

    public static DialogoVideo newInstance(long idElemento, long idArticulo)
    {
        dialogoVideo = new DialogoVideo();

        Bundle args = new Bundle();

        args.putLong(FragmentoVideo.EXTRA_ELEMENTO, idElemento);

        args.putLong(FragmentoVideo.EXTRA_ARTICULO, idArticulo);

        dialogoVideo.setArguments(args);

        dialogoVideo.setStyle(STYLE_NO_TITLE, R.style.Dialog_No_Border);

        return dialogoVideo;
    }

    public static boolean isShowing()
    {
        return dialogoVideo != null;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout contenedor = new FrameLayout(getActivity());

        contenedor.setId(R.id.contenedor_video);

        contenedor.setBackgroundColor(Color.BLACK);

        if(savedInstanceState == null)
        {
            Fragment video = new FragmentoVideo();

            video.setArguments(getArguments());

            getChildFragmentManager().beginTransaction().add(R.id.contenedor_video, video).commit();
        }

        return contenedor;
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();

        dialogoVideo = null;
    }
}
