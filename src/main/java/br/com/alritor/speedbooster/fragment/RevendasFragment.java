/*
 * Shows a map with one marker per resale point loaded from RevendaService, and a switch that moves
 * the camera between a fixed default view and the device's last GPS position. onViewCreated builds
 * the views and asks for the map asynchronously. onMapReady stores the map, loads the markers and
 * checks the fine-location permission, whose answer comes back in onRequestPermissionsResult. The
 * map field stays null until onMapReady runs, so the marker and camera code relies on that order.
 * Service errors and failures return through the two callback classes to the static mostrar
 * methods, which do nothing once the fragment is detached.
 */
package br.com.alritor.speedbooster.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.alritor.speedbooster.R;
import br.com.alritor.speedbooster.dialog.LocalizacaoDialog;
import br.com.alritor.speedbooster.dialog.MarkerRevendaDialog;
import br.com.alritor.speedbooster.helper.GPSHelper;
import br.com.alritor.speedbooster.model.Mensagem;
import br.com.alritor.speedbooster.model.Revenda;
import br.com.alritor.speedbooster.service.RevendaService;
import br.com.alritor.speedbooster.util.Util;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.IOException;

public class RevendasFragment extends BaseFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Shared by every permission request here and matched in onRequestPermissionsResult to
     * recognise the answer.
     */
    private static final int REQUEST_FINE_LOCATION_CODE = 11;

    /**
     * Source of the last known position for the switch; built in iniciarComponentes and built
     * again after a granted permission.
     */
    private GPSHelper   gpsHelper;

    /**
     * Null until onMapReady assigns it.
     */
    private GoogleMap   map;
    private CoordinatorLayout coordContainer;
    private SwitchButton     swMostrarProximo;
    private TextView         tvMostrarProximo;

    public RevendasFragment() {}

    public static RevendasFragment newInstance() {
        return new RevendasFragment();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Initialises the Maps library so CameraUpdateFactory can be used before and after the map
        // itself is ready.
        MapsInitializer.initialize(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_revendas, container, false);
    }

    /**
     * Left empty; this screen reacts through the switch and marker listeners instead.
     */
    @Override
    public void onClickComponent(final View view) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation because iniciarComponentes looks up views in the inflated layout.
        iniciarComponentes(view);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // Default view of latitude -14, longitude -51 at zoom 4; onCheckedChanged returns to the
        // same pair when the switch is turned off, so the two must change together.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-14, -51), 4));

        map.getUiSettings().setZoomControlsEnabled( true );
        map.getUiSettings().setMyLocationButtonEnabled( true );
        map.getUiSettings().setCompassEnabled( true );
        map.setOnMarkerClickListener(this);

        // Markers are added only now because adicionaMarker draws on the map field set just above.
        montaPontosRevenda();

        // Without the fine-location permission the my-location layer stays off and a request is
        // made; the fragment's own requestPermissions sends the answer back to this fragment.
        if (ActivityCompat.checkSelfPermission(context(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION_CODE);
        } else {
            map.setMyLocationEnabled( true );
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on this fragment's request code when the first result is a grant; a denial or
        // an empty result leaves the layer off.
        if (requestCode == REQUEST_FINE_LOCATION_CODE && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Checks the permissions with the system again before touching the map; if neither
            // fine nor coarse shows as granted, the request is repeated through the hosting
            // activity.
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_FINE_LOCATION_CODE);
            } else {
                map.setMyLocationEnabled( true );
                // A new helper is built now that location access is held.
                gpsHelper = new GPSHelper(getContext());
            }
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        final MarkerRevendaDialog markerDialog = MarkerRevendaDialog.newInstance(marker, this);
        markerDialog.show(getFragmentManager(), null);
        // Returning true consumes the tap, so the map's default centring and info window do not
        // run; the dialog replaces them.
        return true;
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The GPS provider check runs before the switch id check, for any button using this
        // listener, and only when turning on: turning off always restores the default view.
        LocationManager manager =
                (LocationManager)getActivity().getSystemService( Context.LOCATION_SERVICE );
        if (isChecked && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
            final LocalizacaoDialog dialog = LocalizacaoDialog.newInstance();
            dialog.show(getFragmentManager(), null);
            // Turns the switch back off so it shows as inactive while the GPS provider is
            // disabled.
            swMostrarProximo.setChecked(false);
        } else {
            if (compoundButton.getId() == R.id.sw_mostrar_proximo) {
                CameraUpdate camera;
                if (isChecked) {
                    // Either fine or coarse permission is enough to read the last position.
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED)
                    {
                        // Null when no fix has been obtained yet, which leads to the toast branch
                        // below.
                        LatLng latLng = gpsHelper.retornaUltimaPosicaoGPS();
                        if (latLng != null) {
                            tvMostrarProximo.setText(getString(R.string.tv_mostrar_proximo_mensagem));
                            // Zoom 14 gives a close view around the user, against zoom 4 for the
                            // wide default.
                            camera = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                            map.animateCamera( camera );
                        } else {
                            Util.mostrarToast( getContext(), getString( R.string.msg_tentando_obter_posicao ) );
                            // setChecked(false) re-enters this listener with isChecked false, which
                            // restores the default text and camera.
                            swMostrarProximo.setChecked( false );
                        }
                    } else {
                        // Asks again and turns the switch off, so the user must flip it once more
                        // after granting.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_FINE_LOCATION_CODE);
                        swMostrarProximo.setChecked(false);
                    }
                } else {
                    tvMostrarProximo.setText(getString(R.string.tv_mostrar_proximo_mensagem_todas));
                    // Same default position and zoom as set in onMapReady.
                    camera = CameraUpdateFactory.newLatLngZoom(new LatLng(-14, -51), 4);
                    map.animateCamera( camera );
                }
            }
        }
    }

    private void iniciarComponentes(final View view) {
        // The map fragment lives inside this fragment's layout, so it is found through the child
        // fragment manager; getMapAsync later calls onMapReady on this fragment.
        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        coordContainer = view.findViewById( R.id.container );

        tvMostrarProximo = view.findViewById( R.id.tv_mostrar_proximo );
        // Initial text matches the unchecked switch and the default camera.
        tvMostrarProximo.setText(getString(R.string.tv_mostrar_proximo_mensagem_todas));

        swMostrarProximo = view.findViewById( R.id.sw_mostrar_proximo );
        swMostrarProximo.setOnCheckedChangeListener(this);

        // Created here so the switch has a helper even if no permission answer ever arrives.
        gpsHelper = new GPSHelper(getContext());
    }

    private void adicionaMarker(final LatLng latLngLocalizacao, final String titulo,
            final String endereco) {
        // The marker shows titulo as its title and endereco as the snippet under it.
        final LatLng location = new LatLng(latLngLocalizacao.latitude, latLngLocalizacao.longitude);
        map.addMarker(new MarkerOptions()
                .position(location)
                .title(titulo)
                .snippet(endereco));
    }

    private void montaPontosRevenda() {
        // Each Revenda in the success list becomes one marker, so an empty list leaves the map
        // without markers; errors and failures go to the two callback objects, and the fourth
        // argument is an empty lambda.
        RevendaService.getRevendas(revendas -> {
            for (final Revenda rev : revendas) {
                adicionaMarker(new LatLng(rev.getLatitude(), rev.getLongitude()),
                        rev.getNome(), rev.getEndereco());
            }
        }, RevendaErrorCallback.create(this), RevendaFailureCallback.create(this),
                () -> {

                });
    }

    /**
     * Static and package-visible so RevendaErrorCallback can reach it; it shows the message text
     * carried in the server's Mensagem.
     */
    static void mostrarErroRevenda(final RevendasFragment fragment, final Mensagem error) {
        // The user may have left the screen before the reply came back.
        if (!fragment.isAdded()) {
            return;
        }
        Util.mostrarToast( fragment.getContext(), error.realmGet$mensagem());
    }

    static void mostrarFalhaRevenda(final RevendasFragment fragment, final Throwable error) {
        // Same guard as above; getString and getContext need an attached fragment.
        if (!fragment.isAdded()) {
            return;
        }
        // An IOException gets the internet-connection message; any other Throwable, such as a
        // parsing error, gets the try-later message.
        if (error instanceof IOException) {
            Util.mostrarToast( fragment.getContext(),fragment.getString(R.string.all_internet_error));
        } else {
            Util.mostrarToast( fragment.getContext(),fragment.getString(R.string.resale_toast_try_later));
        }
    }
}
