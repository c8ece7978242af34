/*
 * Runs the bottom toolbar overlay of the document screen. It lays out a sliding panel (contenedor)
 * anchored to the bottom edge and a sections panel stacked just above it, and slides both in and
 * out with animators. The toolbar button either toggles both panels together or triggers back
 * navigation. The other buttons log an analytics event and then open a dialog, go back, toggle
 * sections or toggle sharing on the hosting VistaDocumento. The shown and moving flags are shared
 * by the click handlers, the animators and onLayout, and the toolbar button only toggles once
 * activarBotonToolbar has marked sections as loaded.
 */
package com.telrofen.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.DialogoAyuda;
import com.telrofen.ui.DialogoInfo;
import com.telrofen.ui.pager.VistaDocumento;

import java.util.Arrays;

/**
 * Positions its children by hand in onMeasure and onLayout; the inflated toolbar layout and the
 * lazily created sections view are its children.
 */
public class VistaToolbar extends ViewGroup implements View.OnClickListener {

    private ImageView botonToolbar;
    private VistaSecciones vistaSecciones;

    private View contenedor;
    private ProgressBar bar;
    private View contenidoToolbar;
    private Documento documento;

    /**
     * Set to the target state as soon as a toolbar slide starts, not when it ends, so a layout
     * pass during the slide already places the panel at its final position.
     */
    private boolean mostrandoToolbar = false;
    private boolean moviendoToolbar = false;
    /**
     * Unlike mostrandoToolbar, this flips only in the animator's end callback.
     */
    private boolean mostrandoSecciones = false;
    /**
     * Set from the first animation frame rather than when the animation is scheduled, so it stays
     * false during the delay that mostrarSecciones posts.
     */
    private boolean moviendoSecciones = false;
    /**
     * Resolved during field initialization, right after super(), so the constructor's context must
     * be a VistaDocumento or construction fails with a ClassCastException.
     */
    private FragmentManager fragmentManager = ((VistaDocumento) getContext()).getSupportFragmentManager();
    /**
     * Gates the toolbar button's toggle; only activarBotonToolbar sets it to true.
     */
    private boolean seccionesCargadas;

    /**
     * Inflates the toolbar layout into this view, then applies Configuracion switches: button on
     * the leading edge, back-button mode and per-button visibility. Hidden buttons still get this
     * view as their click listener. The sections view is built later by a delayed post.
     */
    public VistaToolbar(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.toolbar, this, true);
        botonToolbar = (ImageView) findViewById(R.id.boton_toolbar);
        botonToolbar.setOnClickListener(this);
        // Starts hidden with the progress bar showing; activarBotonToolbar swaps the two once
        // sections are loaded.
        botonToolbar.setVisibility(View.GONE);
        bar = (ProgressBar) view.findViewById(R.id.progreso_toolbar);
        seccionesCargadas = false;
        if (Configuracion.boton_toolbar_a_la_izquierda()) {
            // The casts require the button and the bar to sit in a LinearLayout; gravity START
            // moves both to the leading edge.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) botonToolbar.getLayoutParams();
            params.gravity = Gravity.START;
            botonToolbar.setImageResource(R.drawable.toolbar_izq);
            botonToolbar.setLayoutParams(params);
            LinearLayout.LayoutParams paramsBar = (LinearLayout.LayoutParams) bar.getLayoutParams();
            paramsBar.gravity = Gravity.START;
            bar.setLayoutParams(paramsBar);
        }
        // In back mode the button is usable at once, without waiting for activarBotonToolbar.
        if (Configuracion.botonToolbarHaceBack()){
            bar.setVisibility(View.GONE);
            botonToolbar.setVisibility(View.VISIBLE);
        }

        contenidoToolbar = findViewById(R.id.contenido_toolbar);
        contenedor = findViewById(R.id.overlay_toolbar);

        View botonWebsite = findViewById(R.id.boton_website);

        if (!Configuracion.mostrar_boton_toolbar_website()) {
            botonWebsite.setVisibility(View.GONE);
        }
        View botonInfo = findViewById(R.id.boton_info);
        if (!Configuracion.mostrar_boton_toolbar_info()) {
            botonInfo.setVisibility(View.GONE);
        }

        View botonAyuda = findViewById(R.id.boton_ayuda);
        if (!Configuracion.mostrar_boton_toolbar_ayuda()) {
            botonAyuda.setVisibility(View.GONE);
        }
        View botonEdiciones = findViewById(R.id.boton_ediciones);
        if (!Configuracion.mostrar_boton_toolbar_ediciones()) {
            botonEdiciones.setVisibility(View.GONE);
        }

        View botonSecciones = findViewById(R.id.boton_secciones);
        if (!Configuracion.mostrar_boton_toolbar_secciones()) {
            botonSecciones.setVisibility(View.GONE);
        }

        View botonCompartir = findViewById(R.id.boton_compartir);
        if (!Configuracion.mostrar_boton_toolbar_compartir()) {
            botonCompartir.setVisibility(View.GONE);
        }

        // All six buttons route to onClick, which dispatches on the view id.
        for (View boton : Arrays.asList(
                botonWebsite,
                botonInfo,
                botonAyuda,
                botonEdiciones,
                botonSecciones,
                botonCompartir
        )) {
            boton.setOnClickListener(this);
        }

        // Software-acceleration configurations wait 3000 ms instead of 1500 ms before creating the
        // sections view.
        long delay = Configuracion.aceleracion_por_sw() ? 3000: 1500;

        // new Handler() uses the looper of the thread running the constructor, and
        // procesarVistaSecciones runs there after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                procesarVistaSecciones();
            }
        }, delay);
    }

    /**
     * Touches that no child consumed dismiss the share panel and, if shown, the toolbar;
     * debuggable builds also reset the fab. The unconsumed result is still returned, so later
     * events of the gesture are not delivered here.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean consumido = super.onTouchEvent(event);
        if (!consumido) {
            ((VistaDocumento) getContext()).ocultarCompartir();
            if (Configuracion.isDebuggable()) {
                ((VistaDocumento) getContext()).ocultarLanzarLecturaComoda(false);
                ((VistaDocumento) getContext()).fabLCPosicionOriginal();
            }
            if (mostrandoToolbar) {
                ocultarVista();
            }
        }
        return consumido;
    }

    @Override
    public void onClick(View v) {
        // Every button except the toolbar button logs Analytics.evento("Toolbar", "tap", label, 0)
        // before acting; the ediciones button uses the label "rack".
        int id = v.getId();
        // The toolbar button navigates back in back mode; otherwise it toggles the panels,
        // ignoring taps until sections are loaded.
        if (id == R.id.boton_toolbar) {
            if (Configuracion.botonToolbarHaceBack()) {
                Context context = getContext();
                if (context instanceof VistaDocumento){
                    ((VistaDocumento) context).toolbarBack();
                }
            } else if (seccionesCargadas) {
                mostrarOcultar();
            }
        } else if (id == R.id.boton_website) {
            Analytics.evento("Toolbar", "tap", "website", 0);
            website();
        } else if (id == R.id.boton_info) {
            Analytics.evento("Toolbar", "tap", "info", 0);
            info();
        } else if (id == R.id.boton_ayuda) {
            Analytics.evento("Toolbar", "tap", "ayuda", 0);
            ayuda();
        } else if (id == R.id.boton_ediciones) {
            Analytics.evento("Toolbar", "tap", "rack", 0);
            ediciones();
        } else if (id == R.id.boton_secciones) {
            Analytics.evento("Toolbar", "tap", "secciones", 0);
            secciones();
        } else if (id == R.id.boton_compartir) {
            Analytics.evento("Toolbar", "tap", "compartir", 0);
            compartir();
        }
    }

    /**
     * Creates the sections view hidden and inserts it at child index 0, so it is drawn beneath the
     * toolbar layout. It receives the documento set at that moment; a later setDocumento doesn't
     * reach it.
     */
    private void procesarVistaSecciones() {
        vistaSecciones = new VistaSecciones(getContext());
        vistaSecciones.setDocumento(documento);
        vistaSecciones.setVisibility(View.GONE);
        addView(vistaSecciones, 0);
    }

    /**
     * Toggles the sections panel from its own button; taps are ignored while it animates.
     */
    private void secciones() {
        if (moviendoSecciones) return;
        if (!mostrandoSecciones) {
            mostrarSecciones();
        } else {
            ocultarSecciones();
        }
    }

    /**
     * Slides the sections panel down by twice its height, then hides it and clears both flags at
     * the end; e.g. a 400 px panel ends translated by 800 px.
     */
    private void ocultarSecciones() {
        if (moviendoSecciones) return;
        try {
            // vistaSecciones is null until the delayed creation runs; the NullPointerException
            // thrown in that case is caught below and nothing animates.
            ValueAnimator animator = ValueAnimator.ofFloat(0, vistaSecciones.getHeight() * 2);
            animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moviendoSecciones = true;
                    vistaSecciones.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mostrandoSecciones = false;
                    moviendoSecciones = false;
                    vistaSecciones.setVisibility(View.GONE);
                }
            });
            animator.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits duracion_media, creates the sections view if it is still missing, then slides it from
     * one panel height below its place up to translation 0. The catch covers only the scheduling
     * call, not the posted Runnable.
     */
    private void mostrarSecciones() {
        if (moviendoSecciones) return;
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vistaSecciones == null) {
                        procesarVistaSecciones();
                    }
                    // A view just created by procesarVistaSecciones has not been laid out, so
                    // getHeight() is 0 and this animation runs from 0 to 0.
                    ValueAnimator animator = ValueAnimator.ofFloat(vistaSecciones.getHeight(), 0);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            moviendoSecciones = true;
                            vistaSecciones.setTranslationY((Float) animation.getAnimatedValue());
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // Becomes visible only once the slide begins, after the posted delay.
                            vistaSecciones.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            moviendoSecciones = false;
                            mostrandoSecciones = true;
                        }
                    });
                    animator.start();
                }
            }, Configuracion.getInt(R.integer.duracion_media));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the toolbar button's toggle. An open share panel is closed first and that tap does
     * nothing else. Otherwise sections and toolbar are hidden or shown together, the banner moves
     * (true when hiding, false when showing), and debuggable builds move the fab.
     */
    private void mostrarOcultar() {
        if (((VistaDocumento) getContext()).mostrandoCompartir) {
            ((VistaDocumento) getContext()).ocultarCompartir();
            return;
        }
        // A tap while the toolbar slides is ignored, as the slide itself would ignore it.
        if (moviendoToolbar) return;

        if (mostrandoToolbar) {
            ocultarSecciones();
            ocultarToolbar();
            if (Configuracion.isDebuggable()) {
                ((VistaDocumento) getContext()).fabLCPosicionOriginal();
            }
            TaskBannersDoc.trasladarBanner(true);
        } else {
            mostrarSecciones();
            mostrarToolbar();
            ((VistaDocumento) getContext()).ocultarCompartir();
            if (Configuracion.isDebuggable()) {
                ((VistaDocumento) getContext()).ocultarLanzarLecturaComoda(false);
                ((VistaDocumento) getContext()).fabLCPosicionAjustada();
            }
            TaskBannersDoc.trasladarBanner(false);
        }
    }

    /**
     * Runs the activity's back action, then limpiarActividad on the same context, so the context
     * must be both an Activity and a VistaDocumento.
     */
    private void ediciones() {
        ((Activity) getContext()).onBackPressed();
        ((VistaDocumento) getContext()).limpiarActividad();
    }

    /**
     * Starts hiding the panels at once and shows the info dialog after duracion_media, the same
     * duration the slides use. The isShowing check at run time drops repeated taps made during the
     * delay.
     */
    private void info() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DialogoInfo.isShowing()) return;
                DialogoInfo.newInstance().show(fragmentManager, "info");
            }
        }, Configuracion.getInt(R.integer.duracion_media));
        ocultarVista();
    }

    /**
     * Uses the same delayed pattern as info(), for the help dialog.
     */
    private void ayuda() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DialogoAyuda.isShowing()) return;
                DialogoAyuda.newInstance().show(fragmentManager, "ayuda");
            }
        }, Configuracion.getInt(R.integer.duracion_media));
        ocultarVista();
    }

    /**
     * Uses the same delayed pattern, passing Configuracion.urlContactoWebsite() to the web dialog.
     */
    private void website() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DialogoWeb.isShowing()) return;
                DialogoWeb.newInstance(Configuracion.urlContactoWebsite()).show(fragmentManager, "website");
            }
        }, Configuracion.getInt(R.integer.duracion_media));
        ocultarVista();
    }

    /**
     * Slides the toolbar in: contenedor's bottomMargin animates from the content height down to 0.
     * The end listener clears moviendoToolbar again.
     */
    private void mostrarToolbar() {
        if (moviendoToolbar) return;
        moverToolbar(contenidoToolbar.getHeight(), 0);
        mostrandoToolbar = true;
        moviendoToolbar = true;
    }

    /**
     * Reverse slide: the margin goes from 0 to the content height, pushing the content below the
     * bottom edge.
     */
    private void ocultarToolbar() {
        if (moviendoToolbar) return;
        moverToolbar(0, contenidoToolbar.getHeight());
        mostrandoToolbar = false;
        moviendoToolbar = true;
    }

    /**
     * Animates the bottomMargin field of contenedor's params by reflection. Writing the field
     * alone does not relayout, so each frame sets contenedor's Y from the current margin. Example:
     * this view 1000 px high, contenedor 300 px and margin 120 give y = 1120 and a top of 820,
     * leaving 120 px below the bottom edge.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private void moverToolbar(int desde, int hasta) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contenedor.getLayoutParams();
        params.bottomMargin = desde;
        ObjectAnimator animator = ObjectAnimator.ofInt(params, Property.of(ViewGroup.MarginLayoutParams.class, Integer.TYPE, "bottomMargin"), desde, hasta);
        animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing this flag re-enables the toolbar show and hide calls, mostrarOcultar
                // and compartir.
                moviendoToolbar = false;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = getHeight() + (int) animation.getAnimatedValue();
                contenedor.setY(y - contenedor.getHeight());
            }

        });
        animator.start();
    }

    /**
     * Bottom-aligns contenedor when shown, or one content height lower when hidden, and clears its
     * translation. Example: height 1000, content 200 and contenedor 260 give a hidden bottom of
     * 1200 and a top of 940. The sections panel ends at contenedor's top plus the button height,
     * overlapping it underneath.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            int bottom = getHeight() + ((mostrandoToolbar) ? 0 : contenidoToolbar.getMeasuredHeight());
            contenedor.setTranslationY(0);
            contenedor.layout(0, bottom - contenedor.getMeasuredHeight(), getWidth(), bottom);
            if (vistaSecciones != null) {
                int height = vistaSecciones.getMeasuredHeight();
                int y = contenedor.getTop() + botonToolbar.getHeight();
                vistaSecciones.layout(0, y - height, getWidth(), y);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * contenedor gets the exact width and at most the full height. The sections panel gets an
     * exact height: a third of the height in portrait, otherwise half plus the content's last
     * laid-out height. Examples: 1200 px in portrait gives 400 px; 800 px with 150 px of content
     * gives 550 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            contenedor.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            );
            if (vistaSecciones != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The specs are built by OR-ing the EXACTLY mode bits into the sizes.
                    vistaSecciones.measure(width | MeasureSpec.EXACTLY, height / 3 | MeasureSpec.EXACTLY);
                } else {
                    vistaSecciones.measure(width | MeasureSpec.EXACTLY, ((height / 2) + contenidoToolbar.getHeight()) | MeasureSpec.EXACTLY);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * XML-inflated children get MarginLayoutParams, so margin attributes are kept.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Reaches the sections view only if called before its delayed creation.
     */
    public void setDocumento(Documento documento) {
        this.documento = documento;
    }

    /**
     * Hides whichever panels are shown and moves the banner only if the toolbar was shown. It
     * resets the fab in every build, unlike mostrarOcultar.
     */
    public void ocultarVista() {
        if (mostrandoSecciones) {
            ocultarSecciones();
        }
        if (mostrandoToolbar) {
            ocultarToolbar();
            TaskBannersDoc.trasladarBanner(true);
        }
        ((VistaDocumento) getContext()).fabLCPosicionOriginal();
    }

    /**
     * Posts to the main looper, so it can be called from any thread; it marks sections loaded and
     * swaps the spinner for the button.
     */
    public void activarBotonToolbar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                seccionesCargadas = true;
                bar.setVisibility(View.GONE);
                botonToolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the spinner again but leaves seccionesCargadas unchanged.
     */
    public void desactivarBotonToolbar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.VISIBLE);
                botonToolbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Ignored while either panel moves; it toggles the share panel on VistaDocumento and hides the
     * toolbar and sections.
     */
    private void compartir() {
        if (moviendoToolbar) return;
        if (moviendoSecciones) return;
        ((VistaDocumento) getContext()).mostrarOcultarCompartir();
        ocultarVista();
    }

    /**
     * Measures the sections view with 0 specs (UNSPECIFIED) before reading altoVista; returns 0
     * before the view exists.
     */
    public float altoSecciones() {
        if (vistaSecciones != null) {
            vistaSecciones.measure(0, 0);
            return vistaSecciones.altoVista();
        }
        return 0;
    }
}
