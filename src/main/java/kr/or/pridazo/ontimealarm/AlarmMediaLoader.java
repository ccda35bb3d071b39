/*
 * Lists the asset folders under "media", sorts them by the integer before the first underscore,
 * and keeps the text after that underscore as each entry's name. getMediaPath turns an index and
 * an hour back into a folder path and a file name.
 */
package kr.or.pridazo.ontimealarm;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.Arrays;
import java.util.Comparator;

class AlarmMediaLoader {
    private Context context;
    private AssetManager assets;
    private String[] mediaNames;

    AlarmMediaLoader(Context context) {
        this.context = context;
        this.assets = context.getAssets();
        loadMediaNames();
    }

    private void loadMediaNames() {
        try {
            String[] filesAndDirs = assets.list("media");
            // Sorting puts the numeric prefix in order, so index i in mediaNames matches the
            // folder named "i_name" that getMediaPath builds, as long as the prefixes run 0, 1, 2
            // and so on.
            Arrays.sort(filesAndDirs, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    try {
                        String[] split1 = o1.split("_", 2);
                        String[] split2 = o2.split("_", 2);
                        int thisPos = Integer.parseInt(split1[0]);
                        int otherPos = Integer.parseInt(split2[0]);
                        return thisPos - otherPos;
                    } catch (Exception e) {
                        // AssertionError is an Error, not an Exception, so the outer catch does
                        // not stop it. A folder name without a numeric prefix therefore escapes
                        // the constructor.
                        throw new AssertionError(e);
                    }
                }
            });

            mediaNames = new String[filesAndDirs.length];
            for (int i = 0; i < filesAndDirs.length; i++) {
                String[] split = filesAndDirs[i].split("_", 2);
                mediaNames[i] = split[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getMediaPath(int index, int hour) {
        // Maps a 0–23 hour onto 1–12. For example, 0 becomes 12, 12 stays 12, and 15 becomes 3.
        if (hour == 0) {
            hour = 12;
        }

        if (hour > 12) {
            hour -= 12;
        }

        // Indexes below 6 have one file per hour. For example, index 2 named "x" at hour 15 gives
        // "media/2_x/x_3.mp3". Higher indexes use a single file without an hour.
        if (index < 6) {
            return "media/" + index + "_" + mediaNames[index] + "/" + mediaNames[index] + "_" + hour + ".mp3";
        }
        return "media/" + index + "_" + mediaNames[index] + "/" + mediaNames[index] + ".mp3";
    }
}
