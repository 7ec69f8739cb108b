/*
 * Queues getMapAsync callbacks and, through a main-looper post, hands each the map that
 * onCreateView makes once the view exists. While the view exists, each added marker rebuilds the
 * rows of titles, and a row's tap goes to the map it was built with. Destroying the view drops the
 * map, so later callbacks wait for the next view.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' SupportMapFragment (Play services and a map renderer can't run
 * here). Its view is a plain vertical list of the map's markers, one tappable row (the marker's
 * title) each, and a tap goes to the map's OnMarkerClickListener. As with the real one, the map
 * lives as long as the fragment's view, and getMapAsync hands it over once that view exists.
 */
public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendentes = new ArrayList<>();

    private GoogleMap mapa;
    private LinearLayout llMarcadores;

    public SupportMapFragment() {}

    public void getMapAsync(final OnMapReadyCallback callback) {
        pendentes.add(callback);
        if (mapa != null) {
            handler.post(this::entregarMapa);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ScrollView svMapa = new ScrollView(inflater.getContext());
        llMarcadores = new LinearLayout(inflater.getContext());
        llMarcadores.setOrientation(LinearLayout.VERTICAL);
        svMapa.addView(llMarcadores, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mapa = new GoogleMap(this::montarLinhas);
        return svMapa;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!pendentes.isEmpty()) {
            handler.post(this::entregarMapa);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapa = null;
        llMarcadores = null;
    }

    private void entregarMapa() {
        if (mapa == null) {
            return;
        }
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pendentes);
        pendentes.clear();
        for (final OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mapa);
        }
    }

    private void montarLinhas() {
        if (llMarcadores == null) {
            return;
        }
        llMarcadores.removeAllViews();
        final int espaco = (int) (16 * llMarcadores.getResources().getDisplayMetrics().density);
        for (final Marker marcador : mapa.marcadores()) {
            final TextView tvMarcador = new TextView(llMarcadores.getContext());
            tvMarcador.setText(marcador.getTitle());
            tvMarcador.setPadding(espaco, espaco, espaco, espaco);
            tvMarcador.setClickable(true);
            final GoogleMap mapaDaLinha = mapa;
            tvMarcador.setOnClickListener(v -> mapaDaLinha.clicarMarcador(marcador));
            llMarcadores.addView(tvMarcador, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
