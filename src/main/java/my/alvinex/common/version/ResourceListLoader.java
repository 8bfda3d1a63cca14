/*
 * Estimates how much resource data must be downloaded by comparing two line-based resource lists.
 * loadFrom must run first, filling resourceMap with the entries that pass shouldKeep. computeSize
 * then reads the second list and sums the sizes of kept entries that are new or carry a different
 * tag. It publishes the total through UpdateProgress and then empties the map.
 */
package my.alvinex.common.version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.layout.UpdateProgress;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.util.file.JsonFileUtils;
import my.alvinex.common.cache.resource.model.ResourceInfo;

public class ResourceListLoader {

    /**
     * Holds the last total after JsonFileUtils.toSize conversion, the same value copied into
     * UpdateProgress.
     */
    public float resourceSizeMb = 0;
    /**
     * Sums every kept entry of the second list, changed or not. It is never reset, so repeated
     * computeSize calls add up.
     */
    public long cachedSize = 0;
    Map<String,ResourceInfo> resourceMap = new HashMap<>();
    ResourceInfo currentEntry = null;

    /**
     * Lines that fail to parse are skipped, and a later line with the same name replaces the
     * earlier one. A read error ends loading silently and leaves the map partly filled.
     */
    public void loadFrom(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    ResourceInfo info = new ResourceInfo(line);
                    if (shouldKeep(info))
                        resourceMap.put(info.name, info);
                } catch (Exception e) {
                }
            }
            stream.close();


        } catch (Exception e) {
        }
    }

    public void computeSize(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        long totalNumber = 0;
        try {
            while ((line = reader.readLine()) != null) {
                // The entry is created once, from the first line, and reused for every later line.
                if(currentEntry==null)
                    currentEntry = new ResourceInfo(line);
                // The reused entry starts empty, so a line that does not parse adds nothing.
                currentEntry.name = "";
                currentEntry.fileSize = 0;
                currentEntry.preUpdateFlag = 0;
                try {
                    currentEntry.parse(line);
                } catch (Exception e) {
                }
                if(shouldKeep(currentEntry)) {
                    // For example, a 100-byte entry already present with the same tag adds 100 to
                    // cachedSize only. With a different tag, or when absent from the map, it adds
                    // 100 to both totals.
                    if (resourceMap.containsKey(currentEntry.name)) {
                        if (!resourceMap.get(currentEntry.name).tag.equals(currentEntry.tag)) {
                            totalNumber += currentEntry.fileSize;
                        }
                        cachedSize += currentEntry.fileSize;
                    } else {
                        totalNumber += currentEntry.fileSize;
                        cachedSize += currentEntry.fileSize;
                    }
                }

            }
            UpdateProgress.totalServerResourceSize = resourceSizeMb = JsonFileUtils.toSize(totalNumber);
            stream.close();
            // After clearing, a second computeSize without a new loadFrom counts every kept entry
            // as new.
            if(resourceMap!=null){
                resourceMap.clear();
            }
        } catch (Exception e) {
            LogUtil.debug( "E:" + e.getMessage());
        }

    }

    // Entries without a pre-update flag are kept by their path
    private boolean shouldKeep(ResourceInfo info) {
        // A preUpdateFlag of 1 is always kept, and 0 or anything above 1 never is. A negative flag
        // is kept only if the path contains one of the listed markers, so "Android/ui.bundle" is
        // kept and "misc/a.txt" is not.
        boolean keep = false;
        if (info != null && !info.name.isEmpty()) {
            if (info.preUpdateFlag < 0) {
                keep = info.name.contains("ScaleMap") || info.name.contains("byte")
                        || info.name.contains("Android/") || info.name.contains("iOS/")
                        || info.name.contains("SceneRes") || info.name.contains("ResourceRes");
            } else if (info.preUpdateFlag == 1) {
                keep = true;
            }
        }
        return keep;
    }
}
