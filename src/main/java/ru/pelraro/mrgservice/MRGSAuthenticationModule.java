/*
 * Initializes the sign-in providers configured for the application and keeps one of them in step
 * with remote configuration. init reads one sub-bundle per provider from modulesConfigurations,
 * keyed by each provider's getSdkName. For each bundle present it calls the matching helper. The
 * helper creates the provider instance when the provider is enabled and its required ids are set,
 * and otherwise records a problem with MRGSIntegrationCheck. Updates from the remote config
 * listener forward a locale setting to the MyGames instance.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.mobile.data.AppSettings;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;

public class MRGSAuthenticationModule extends MRGSAdapterModule implements MRGSRemoteConfig.OnUpdateConfigListener {
    private static final String TAG = "MRGSAuthentication";

    public static final int ERROR_USER_CANCELED = 51;          // пользователь закрыл диалог авторизации
    public static final int ERROR_NOT_LOGGED_IN = 52;          // пользователь не авторизован в соответствующей соцсети
    public static final int ERROR_NO_CLIENT = 53;              // неактивно соответствующее окружение в настройках игры
    public static final int ERROR_AUTH = 54;                   // неудачных попыток авторизации
    public static final int ERROR_API = 55;                    // ошибка в работе API соцсети
    public static final int ERROR_DEVELOPER = 56;              // сломан версфикационный код в самой игре
    public static final int ERROR_NO_CONNECTION = 57;          // потеряно соединение с интернетом
    public static final int ERROR_BROWSER_NOT_FOUND = -110;    // не найден браузер, необходимый для авторизации через mail.ru

    /**
     * Computed once per module instance and passed to the AppSettings, MRGSAmazon and MRGSMyGames
     * constructors.
     */
    private final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    public MRGSAuthenticationModule() {
    }

    @Override
    public boolean init(MRGService service, Bundle applicationConfiguration, Bundle modulesConfigurations) {
        initIntegrationCheck();
        // onConfigUpdated checks for a missing MyGames instance, so this listener may fire before
        // initMyGames runs, or without it ever running.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(this);

        boolean result = true;

        Bundle facebookConfig = modulesConfigurations.getBundle(MRGSFacebook.getSdkName());
        Bundle googleGamesConfig = modulesConfigurations.getBundle(MRGSGoogleGames.getSdkName());
        Bundle amazonConfig = modulesConfigurations.getBundle(MRGSAmazon.getSdkName());
        Bundle vkConfig = modulesConfigurations.getBundle(MRGSVK.getSdkName());
        Bundle myGamesConfig = modulesConfigurations.getBundle(MRGSMyGames.getSdkName());

        // The first result is assigned directly, and the later ones use result && init..., which
        // short-circuits. After the first failing provider, the remaining ones are not initialized
        // at all. For example, if initGoogleGamesSdk returns false, initAmazon, initVk and
        // initMyGames never run. A missing bundle skips its provider and leaves result unchanged.
        if (facebookConfig != null) {
            result = initFacebookSdk(applicationConfiguration, facebookConfig);
        }

        if (googleGamesConfig != null) {
            result = result && initGoogleGamesSdk(googleGamesConfig);
        }

        if (amazonConfig != null) {
            result = result && initAmazon(amazonConfig);
        }

        if (vkConfig != null) {
            result = result && initVk(vkConfig);
        }

        if (myGamesConfig != null) {
            result = result && initMyGames(myGamesConfig);
        }

        return result;
    }

    private void initIntegrationCheck() {
        MRGSIntegrationCheck.getInstance().authEnabled();
    }

    private boolean initFacebookSdk(Bundle applicationConfiguration, Bundle facebookConfig) {
        // Writes isCloud into the provider bundle before AppSettings reads it; it is true only
        // when the application's billing setting equals "facebook-cloud".
        facebookConfig.putBoolean("isCloud", "facebook-cloud".equals(applicationConfiguration.getString("billing")));
        AppSettings appSettings = new AppSettings(facebookConfig, encryptString);

        // A disabled provider returns true without creating an instance; only an enabled provider
        // with invalid settings fails.
        if (appSettings.isEnabled()) {
            if (!appSettings.isValid()) {
                MRGSIntegrationCheck.getInstance().addProblems(TAG, "MRGSFacebook enabled but appId is not set");
                MRGSLog.v("MRGSFacebook enabled but appId is not set");
                return false;
            } else {
                MRGSIntegrationCheck.getInstance().authFacebookInitialized();
                MRGSFacebook.createInstance(appSettings);
            }
        }

        return true;
    }

    private boolean initGoogleGamesSdk(Bundle googleGamesConfig) {
        MRGSGoogleGames.InitParams initParams = new MRGSGoogleGames.InitParams(googleGamesConfig);
        // The same rule applies here: only an enabled provider with an empty appId fails.
        if (initParams.enabled) {
            if (MRGSStringUtils.isEmpty(initParams.appId)) {
                MRGSIntegrationCheck.getInstance().addProblems(TAG, "MRGSGoogleGames enabled but appId is empty");
                MRGSLog.v("MRGSGoogleGames enabled but appId is empty");
                return false;
            } else {
                MRGSIntegrationCheck.getInstance().authGoogleGamesInitialized();
                MRGSGoogleGames.createInstance(initParams);
            }
        }

        return true;
    }

    private boolean initAmazon(Bundle amazonConfig) {
        // parseBoolean is true only for "true", ignoring case, and a missing key defaults to
        // "false", so any other value leaves the provider off. This helper and initVk never fail.
        if (Boolean.parseBoolean(amazonConfig.getString("enable", "false"))) {
            MRGSIntegrationCheck.getInstance().authAmazonInitialized();
            MRGSAmazon.createInstance(encryptString);
        }

        return true;
    }

    private boolean initVk(Bundle vkConfig) {
        if (Boolean.parseBoolean(vkConfig.getString("enable", "false"))) {
            MRGSIntegrationCheck.getInstance().authVKInitialized();
            MRGSVK.createInstance();
        }

        return true;
    }

    private boolean initMyGames(Bundle myGamesConfig) {
        // Needs both the application-wide app id and the bundle's clientId. Each missing one is
        // recorded as a problem and fails init before any instance is created.
        if (Boolean.parseBoolean(myGamesConfig.getString("enable", "false"))) {
            String myGamesAppId = MRGSApplication.instance().getAppId();
            if (MRGSStringUtils.isEmpty(myGamesAppId)) {
                MRGSIntegrationCheck.getInstance().addProblems(TAG, "MRGSMyGames enabled but appId is empty");
                MRGSLog.v("MRGSMyGames enabled but appId is empty");
                return false;
            }

            String myGamesClientId = myGamesConfig.getString("clientId");
            if (MRGSStringUtils.isEmpty(myGamesClientId)) {
                MRGSIntegrationCheck.getInstance().addProblems(TAG, "MRGSMyGames enabled but clientId is empty");
                MRGSLog.v("MRGSMyGames enabled but clientId is empty");
                return false;
            }

            MRGSIntegrationCheck.getInstance().authMyGamesInitialized();
            MRGSIntegrationCheck.getInstance().authMyGamesClientId(myGamesClientId);
            MRGSMyGames.createInstance(myGamesAppId, myGamesClientId, encryptString);
        }

        return true;
    }

    @Override
    public String getName() {
        return "MRGSAuthenticationModule";
    }

    @Override
    public String getVersion() {
        return MRGSAuthenticationVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSAuthenticationVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        // Applies the locale setting only to an existing MyGames instance; this class keeps no
        // copy for an instance created later.
        MRGSMyGames myGames = MRGSMyGames.getInstance();
        if (myGames != null) {
            myGames.setLocalisationEnabled(config.shouldUseLocaleForMyGames());
        }
    }
}
