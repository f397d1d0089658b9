package it.drabevan.semcaskel.data;

import androidx.fragment.app.Fragment;

public class DeepLinkHelper {

    /**
     * Drops everything up to "://" and splits the rest on "/". Any exception, such as too few
     * tokens or a null URL, is logged and yields null, and so does an unknown first token.
     */
    public static Fragment startFromDeepLink(String deepLinkUrl, NavigationHelper navh) {
        try {
            String link = deepLinkUrl.substring(deepLinkUrl.indexOf("://") + 3);
            String[] tokens = link.split("/");
            switch (tokens[0]) {
                case "release":
                    if (tokens.length > 3) {
                        if (tokens[2].equals("service")) tokens[2] = "point";
                        return navh.dispatchLink("semca://release/" + tokens[1] + "/" + tokens[2] + "/" + tokens[3],
                                null, false);
                    } else
                        return  navh.dispatchLink("semca://release/" + tokens[1] + "/cover",
                                null, false);
                case "content":
                    return navh.dispatchLink("semca://content/" + tokens[1] + "/" + tokens[2],
                            null, false);
                case "events":
                    return navh.getEventiListFrag();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;

    }

}
