package br.com.alritor.speedbooster.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public class GPSHelper {

    private final LocationManager locationManager;

    public GPSHelper(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last position the GPS provider knows, or null when it has none or location access was
     * not granted.
     */
    public LatLng retornaUltimaPosicaoGPS() {
        Location localizacao;
        try {
            localizacao = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            localizacao = null;
        }

        if (localizacao == null) {
            return null;
        }

        return new LatLng(localizacao.getLatitude(), localizacao.getLongitude());
    }
}
