package pl.fenrilin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before the bridge spins up so its plugin list picks this one up.
        registerPlugin(DiscoveryPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
