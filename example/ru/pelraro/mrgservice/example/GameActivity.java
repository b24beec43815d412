package ru.pelraro.mrgservice.example;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGSModule;
import ru.pelraro.mrgservice.MRGService;

/**
 * What a game writes: it starts the SDK from its Activity, then calls the SDK's jobs.
 */
public class GameActivity extends Activity {

    /**
     * The address of the game's SDK server.
     */
    static String server = "http://127.0.0.1:8080/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle application = new Bundle();
        application.putString(MRGSApplication.APP_ID_KEY, "100");
        application.putString(MRGSHost.SERVER_KEY, server);
        Bundle modules = new Bundle();

        MRGService service = MRGService.service(this, application, modules);
        for (MRGSModule module : service.getModules()) {
            System.out.println("started " + module.getName() + " " + module.getVersionString());
        }
    }
}
