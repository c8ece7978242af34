/*
 * Shows an ad centred in a full-size layout and tells a registered listener when the user wants to
 * close it. The ad unit id is read from the arguments in setArguments, so arguments must be set
 * before onCreateView builds and loads the ad. A tap on either the close button or the layout
 * calls cerrar on the listener. The ad view is created with the view and destroyed in
 * onDestroyView.
 */
package com.telrofen.ui.widget;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class FragmentoIntersticial extends Fragment {

  public static String ARG_ADUNIT_ID = "AdUnitID";
  private String adUnitId;
  private FragentoIntersticialListener cerradoListener;
  private PublisherAdView aviso;

  public FragmentoIntersticial() {
  }

  @Override public void setArguments(Bundle args) {
    super.setArguments(args);
    // args must be non-null here; the id is copied at this point, so a later change to the bundle
    // does not reach the ad.
    adUnitId = args.getString(ARG_ADUNIT_ID);
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragmento_intersticial, container, false);

    ImageButton botonCerrar = (ImageButton) layout.findViewById(R.id.botonCerrarIntersticial);
    botonCerrar.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        notificarCerrado();
      }
    });

    // Taps on the background around the ad close it too, not only the button.
    layout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        notificarCerrado();
      }
    });

    RelativeLayout.LayoutParams adViewParams =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Centres the ad.
    adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    // Kept in aviso so onDestroyView can destroy the same ad it loaded.
    PublisherAdView view = aviso = new PublisherAdView(getContext());
    view.setLayoutParams(adViewParams);
    // A square ad of 250 by 250 on a smartphone screen, 500 by 500 on any other size.
    if(Configuracion.tamanoScreen().equals("smartphone")) {
      view.setAdSizes(new AdSize(250, 250));
    } else {
      view.setAdSizes(new AdSize(500, 500));
    }
    view.setAdUnitId(adUnitId);
    view.loadAd(Configuracion.crearAdRequest());

    layout.addView(view);

    return layout;
  }

  /**
   * The ad goes with the view that shows it.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    aviso.destroy();
  }

  private void notificarCerrado() {
    // With no listener set, both taps do nothing.
    if (cerradoListener != null) {
      cerradoListener.cerrar();
    }
  }

  public void setCerradoListener(@NonNull FragentoIntersticialListener listener) {
    this.cerradoListener = listener;
  }

  public interface FragentoIntersticialListener {
    void cerrar();
  }
}
