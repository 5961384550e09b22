// Stand-in for the Wine container engine's container list (com.caltania.container.ContainerManager),
// which is not part of this project. Containers are folders under the app's files folder
// (`files/containers/<id>`), each with its Wine prefix and its config file.
package com.caltania.container;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Creates, lists, finds and removes the containers under the app's files folder. */
public class ContainerManager {
    private final File containersDir;

    public ContainerManager(Context context) {
        containersDir = new File(context.getFilesDir(), "containers");
    }

    /** Every container that has a config file, in the order of their ids. */
    public List<Container> getContainers() {
        List<Container> result = new ArrayList<>();
        File[] dirs = containersDir.listFiles(dir -> new File(dir, Container.CONFIG_FILE).isFile());
        if (dirs == null) return result;
        Arrays.sort(dirs);
        for (File dir : dirs) result.add(new Container(dir.getName(), dir));
        return result;
    }

    /** The container with this id, or null when there is none. */
    public Container getContainerById(String id) {
        File dir = new File(containersDir, id);
        return new File(dir, Container.CONFIG_FILE).isFile() ? new Container(id, dir) : null;
    }

    /** Makes the container's folder and an empty Wine prefix, and saves its config. */
    public Container createContainer(String id) throws IOException {
        File dir = new File(containersDir, id);
        File wine = new File(dir, ".wine");
        new File(wine, "drive_c/windows/system32").mkdirs();
        new File(wine, "drive_c/users/xuser").mkdirs();
        writeHive(new File(wine, "system.reg"), ";; All keys relative to \\\\Machine");
        writeHive(new File(wine, "user.reg"), ";; All keys relative to \\\\User\\\\S-1-5-21-0-0-0-1000");
        Container container = new Container(id, dir);
        container.saveData();
        return container;
    }

    private static void writeHive(File file, String scope) throws IOException {
        if (file.exists()) return;
        String text = "WINE REGISTRY Version 2\n" + scope + "\n\n#arch=win64\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Deletes the container's folder; true when nothing of it is left. */
    public boolean removeContainer(Container container) {
        return delete(container.getRootDir());
    }

    private static boolean delete(File file) {
        // Links are removed, never followed, so nothing outside the container goes with it.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
        }
        return file.delete() || !file.exists();
    }
}
