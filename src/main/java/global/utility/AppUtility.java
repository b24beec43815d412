package global.utility;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mrgservice.mrgsgdpr.R;

/**
 * What the downloader helper reads from the app.
 */
public class AppUtility {

    /**
     * The download server addresses the app lists in its string-array resource {@code server_list};
     * the library ships it empty.
     */
    public static ArrayList<String> getServerList(Context context) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers may add or
        // remove entries. An empty resource gives an empty list.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.server_list)));
    }
}
