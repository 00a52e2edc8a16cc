/*
 * Stand-in for the mail client's embedded-experience switch: the embedded experiences (by the page or gadget
 * URL they name) whose mails show their original body instead, for the rest of the session.
 */
package com.ibm.workplace.noteswc.ee;

import com.ibm.rcp.opensocial.container.ee.EEUtils;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EEEnablement {
    private static final Set<String> ORIGINAL = ConcurrentHashMap.newKeySet();

    private EEEnablement() {
    }

    /** With true, the mails whose embedded experience names one of the ids show their original body; false undoes it. */
    public static void setEEEnablement(List<String> ids, boolean showOriginal) {
        if (showOriginal) ORIGINAL.addAll(ids);
        else ORIGINAL.removeAll(ids);
    }

    /**
     * Whether the mail's embedded experience is shown rather than its original body. A data model that can't
     * be read is shown (the container then shows its error).
     */
    public static boolean isEnabled(String path, String dataModel) {
        try {
            EEUtils.EmbeddedExperienceUrls urls = path.endsWith(".xml") ? EEUtils.getEEUrlsFromXMLDataModel(dataModel)
                    : EEUtils.getEEUrlsFromJsonDataModel(dataModel);
            return !ORIGINAL.contains(String.valueOf(urls.getUrl())) && !ORIGINAL.contains(String.valueOf(urls.getGadgetUrl()));
        } catch (Exception e) {
            return true;
        }
    }
}
