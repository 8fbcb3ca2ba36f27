package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' SupportMapFragment: a fragment whose view is a plain view that turns
 * drags into camera moves of its GoogleMap. getMapAsync callbacks get the map on the main looper
 * once the view exists.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext().getApplicationContext());
        }
        return new MapView(inflater.getContext(), mMap);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverMap();
    }

    @Override
    public void onDestroyView() {
        mMap.setMyLocationEnabled(false);
        super.onDestroyView();
    }

    /**
     * No main-thread check here, unlike Maps, which throws IllegalStateException off the main
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (getView() != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        mHandler.post(() -> {
            if (getView() == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mMap);
            }
        });
    }

    private static final class MapView extends View {
        private final GoogleMap mMap;
        private float mLastX;
        private float mLastY;

        MapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only one-finger drags move the camera; pinch, fling and double-tap do nothing here,
            // unlike Maps' gestures.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mMap.drag(event.getX() - mLastX, event.getY() - mLastY);
                    // fall through: the next drag step starts here
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
            }
            return true;
        }
    }
}
