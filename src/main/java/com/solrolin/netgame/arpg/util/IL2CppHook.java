/*
 * Lets the IL2CPP native libraries and managed data be replaced from files in the app's data
 * directory before the engine loads them. init runs once per process, and only when the
 * il2cpp_enable boolean resource is true. It extracts the bundled il2cpp assets into il2cpp_update
 * when the version check returns 0, then puts the private il2cpp_libs directory at the front of
 * the class loader's native library search path. Next it copies updated libil2cpp.so and
 * libunity.so from il2cpp_update/So/<abi> into that directory, and then loads il2cpp so it is
 * looked up there first. extractIL2CppData separately records the engine's data directory and
 * copies il2cpp_update/Managed over it. The V4, V14, V23 and V25 classes edit the loader's
 * internal fields for different Android versions.
 */
package com.solrolin.netgame.arpg.util;

import android.content.Context;
import android.os.Build;

import com.norvofen.union.extend.util.Logger;
import com.norvofen.union.extend.util.ResUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class IL2CppHook {
    /**
     * Set once by init. listAsset and tryExtractIL2Cpp read assets through it, so they work only
     * after init.
     */
    private static Context ctx;
    /**
     * Empty until extractIL2CppData stores the engine's data directory.
     */
    private static String IL2CppDataDir = "";
    public static boolean enable = false;
    /**
     * 1 MiB buffer for each copy loop.
     */
    private static final int COPY_BUFFER_SIZE = 1024 * 1024;

    public static void init(Context context) {
        // Only the first non-null context takes effect; later calls return without doing anything.
        if (context != null && ctx == null) {
            ctx = context;
            // check bool resource ids
            int id = ResUtil.getId(ctx, "bool", "il2cpp_enable");
            // A zero id is treated as a missing resource, which leaves the hook disabled.
            if (id == 0) {
                enable = false;
                return;
            }
            enable = ctx.getResources().getBoolean(id);
            if (!enable) {
                return;
            }
            try {
                // The order matters: the search path must be in place before System.loadLibrary,
                // and the .so copies go into the directory that was just installed.
                tryExtractIL2Cpp();
                installNativeLibraryPath(ctx.getClassLoader(), getIL2CppLibDir());
                extractIL2CppSo();
                System.loadLibrary("il2cpp");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stores dataDir even when there is nothing to copy. Each file under il2cpp_update/Managed is
     * copied to the same relative path under dataDir, overwriting the existing file; for example,
     * Managed/a/b.dat goes to dataDir/a/b.dat. The update files are kept, so they are copied again
     * on every call.
     */
    public static void extractIL2CppData(String dataDir) {
        IL2CppDataDir = dataDir;
        File updateManagedDir = new File(CommonUtil.getAppDataDir() + "il2cpp_update" + File.separator + "Managed");
        if (!updateManagedDir.exists()) {
            return;
        }
        try {
            Logger.i("IL2Cpp copy update managed files.");
            List<File> upManagedFiles = new ArrayList<>();
            listUpdateManaged(upManagedFiles, updateManagedDir);
            for (int i = 0; i < upManagedFiles.size(); ++i) {
                File upManagedFile = upManagedFiles.get(i);
                // replace strips the Managed directory prefix. The rest starts with a separator,
                // so the path holds a doubled separator, which java.io.File collapses.
                String filePath = getIL2CppDataDir() + File.separator +
                        upManagedFile.getPath().replace(updateManagedDir.getPath(), "");
                File dstFile = new File(filePath);
                if (!dstFile.getParentFile().exists()) {
                    dstFile.getParentFile().mkdirs();
                }

                // A file that fails to copy does not stop the others.
                try (InputStream inputStream = new FileInputStream(upManagedFile);
                     OutputStream fileOutputStream = new FileOutputStream(dstFile)) {
                    byte[] buff = new byte[COPY_BUFFER_SIZE];
                    int read;
                    while ((read = inputStream.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Logger.i("IL2Cpp copy update managed files end.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursively collects leaf asset paths. AssetManager.list returns an empty array for a file,
     * so any entry without children is added as a file.
     */
    private static void listAsset(List<String> files, String path) throws IOException {
        String[] list = ctx.getAssets().list(path);
        if (null != list && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                listAsset(files, path + File.separator + list[i]);
            }
        } else {
            files.add(path);
        }
    }

    /**
     * Acts only when getAppVersionState returns 0. It copies every asset under "il2cpp" into
     * il2cpp_update with the same relative path, then records the version through
     * updateAppVersion. That step depends on the FactoryDll value loaded by the getAppVersionState
     * call just made. An exception while copying skips updateAppVersion, so the next launch
     * extracts again.
     */
    private static void tryExtractIL2Cpp() {
        int appVersionState = CommonUtil.getAppVersionState();
        if (0 != appVersionState) {
            return;
        }
        Logger.i("IL2Cpp appVersionState == 0 extract asset data.");
        try {
            List<String> assetFiles = new ArrayList<>();
            String updateDir = CommonUtil.getAppDataDir() + "il2cpp_update" + File.separator;
            listAsset(assetFiles, "il2cpp");
            for (int i = 0; i < assetFiles.size(); ++i) {
                String assetFilePath = assetFiles.get(i);
                // substring(6) drops the six-character "il2cpp" prefix and keeps the leading
                // separator. So "il2cpp/So/x/libil2cpp.so" lands at updateDir +
                // "/So/x/libil2cpp.so".
                File dstFile = new File(updateDir + assetFilePath.substring(6));
                if (!dstFile.getParentFile().exists()) {
                    dstFile.getParentFile().mkdirs();
                }
                try (InputStream inputStream = ctx.getAssets().open(assetFilePath);
                     OutputStream fileOutputStream = new FileOutputStream(dstFile)) {
                    byte[] buff = new byte[COPY_BUFFER_SIZE];
                    int read;
                    while ((read = inputStream.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, read);
                    }
                }
            }

            CommonUtil.updateAppVersion();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects leaf entries on the real file system. listFiles returns null for a plain file and
     * an empty array for an empty directory, and both are added as leaves.
     */
    private static void listUpdateManaged(List<File> files, File path) throws IOException {
        File[] list = path.listFiles();
        if (null != list && list.length > 0) {
            for (int i = 0; i < list.length; ++i) {
                listUpdateManaged(files, list[i]);
            }
        } else {
            files.add(path);
        }
    }

    /**
     * Copies il2cpp_update/So/<abi>/<dstFile name> over dstFile. It returns false, leaving dstFile
     * untouched, when no such update file exists, and also returns false when the copy fails.
     */
    private static boolean tryFindAndCopySoUpdate(String abi, File dstFile) {
        File updateSoFile = new File(CommonUtil.getAppDataDir() + "il2cpp_update" + File.separator
                + "So" + File.separator + abi + File.separator + dstFile.getName());
        if (!updateSoFile.exists()) {
            return false;
        }
        try (InputStream input = new FileInputStream(updateSoFile);
             OutputStream output = new FileOutputStream(dstFile)) {
            byte[] buf = new byte[COPY_BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
            output.flush();
            Logger.i("IL2Cpp find update so " + updateSoFile.getPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ABIs are tried in the device's preference order, and the first one with an updated
     * libil2cpp.so is used. libunity.so is then taken from that same ABI folder so both libraries
     * match. When no libil2cpp.so update exists, libunity.so is looked up under armeabi-v7a.
     */
    private static void extractIL2CppSo() throws Exception {
        Logger.i("IL2Cpp check copy so!");
        // check cpu_arch
        try {
            File IL2CppLib_so = new File(getIL2CppLibDir() + File.separator + "libil2cpp.so");
            File unityLib_so = new File(getIL2CppLibDir() + File.separator + "libunity.so");
            String archName = "armeabi-v7a";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String arch: Build.SUPPORTED_ABIS) {
                    if (tryFindAndCopySoUpdate(arch, IL2CppLib_so)) {
                        archName = arch;
                        break;
                    }
                }
            } else {
                if (tryFindAndCopySoUpdate(Build.CPU_ABI, IL2CppLib_so)) {
                    archName = Build.CPU_ABI;
                }
            }
            tryFindAndCopySoUpdate(archName, unityLib_so);
            Logger.i("IL2Cpp check copy so arch is " + archName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * getDir creates this private directory when it is missing. Both the library copies and the
     * class loader path use it, so installNativeLibraryPath finds it existing.
     */
    public static String getIL2CppLibDir() {
        return CommonUtil.getPrivateDataPath("il2cpp_libs");
    }

    public static String getIL2CppDataDir() {
        return IL2CppDataDir;
    }

    /**
     * The loader keeps libPath as a colon-separated string plus a libraryPathElements list. In
     * both, addingPath is moved to the front and an earlier copy is removed; for example, "/a:/b"
     * with addingPath "/b" becomes "/b:/a".
     */
    private static final class V4 {
        private static void install(ClassLoader loader, File addingLibDir) throws Throwable {
            String addingPath = addingLibDir.getPath();
            Field mLibPathField = ShareReflectUtil.findField(loader, "libPath");
            String origLibPath = (String)mLibPathField.get(loader);
            String[] origLibPaths = origLibPath.split(":");

            StringBuilder modifiedLibPathBuilder = new StringBuilder(addingPath);
            for (String path : origLibPaths) {
                if (path == null || addingPath.equals(path)) {
                    continue;
                }
                modifiedLibPathBuilder.append(':').append(path);
            }
            mLibPathField.set(loader, modifiedLibPathBuilder.toString());

            Field libraryPathElementsField = ShareReflectUtil.findField(loader, "libraryPathElements");
            List<String> origLibraryPathElements = (List<String>)libraryPathElementsField.get(loader);
            for (Iterator<String> iterator = origLibraryPathElements.iterator(); iterator.hasNext();) {
                String path = iterator.next();
                if (addingPath.equals(path)) {
                    iterator.remove();
                    break;
                }
            }
            origLibraryPathElements.add(0, addingPath);
            libraryPathElementsField.set(loader, origLibraryPathElements);
        }
    }

    /**
     * Replaces pathList's nativeLibraryDirectories array with a new one that starts with
     * addingLibDir and drops entries equal to it.
     */
    private static final class V14 {
        private static void install(ClassLoader loader, File addingLibDir) throws Throwable {
            Object dexPathList = ShareReflectUtil.findField(loader, "pathList").get(loader);
            Field nativeLibraryDirectoriesField = ShareReflectUtil.findField(dexPathList, "nativeLibraryDirectories");
            File[] origNativeLibraryDirectories = (File[])nativeLibraryDirectoriesField.get(dexPathList);

            List<File> newNativeLibraryDirectories = new ArrayList<>(origNativeLibraryDirectories.length + 1);
            newNativeLibraryDirectories.add(addingLibDir);
            for (File dir : origNativeLibraryDirectories) {
                if (!addingLibDir.equals(dir)) {
                    newNativeLibraryDirectories.add(dir);
                }
            }
            nativeLibraryDirectoriesField.set(dexPathList, newNativeLibraryDirectories.toArray(new File[0]));
        }
    }

    /**
     * Edits the nativeLibraryDirectories list in place, moving addingLibDir to the front. Lookups
     * go through nativeLibraryPathElements, so those elements are rebuilt by
     * makePathElements(List, File, List) from the app directories followed by the system
     * directories.
     */
    private static final class V23 {
        private static void install(ClassLoader loader, File addingLibDir) throws Throwable {
            Object dexPathList = ShareReflectUtil.findField(loader, "pathList").get(loader);
            Field nativeLibraryDirectoriesField = ShareReflectUtil.findField(dexPathList, "nativeLibraryDirectories");
            List<File> origNativeLibraryDirectories = (List<File>)nativeLibraryDirectoriesField.get(dexPathList);
            if (origNativeLibraryDirectories == null) {
                origNativeLibraryDirectories = new ArrayList<>(2);
            }
            for (Iterator<File> iterator = origNativeLibraryDirectories.iterator(); iterator.hasNext();) {
                File libDir = iterator.next();
                if (addingLibDir.equals(libDir)) {
                    iterator.remove();
                    break;
                }
            }
            origNativeLibraryDirectories.add(0, addingLibDir);

            Field systemNativeLibraryDirectoriesField = ShareReflectUtil.findField(dexPathList, "systemNativeLibraryDirectories");
            List<File> origSystemNativeLibraryDirectories = (List<File>)systemNativeLibraryDirectoriesField.get(dexPathList);
            if (origSystemNativeLibraryDirectories == null) {
                origSystemNativeLibraryDirectories = new ArrayList<>(2);
            }

            List<File> allNativeLibraryDirectories = new ArrayList<>(origNativeLibraryDirectories.size() + origSystemNativeLibraryDirectories.size() + 1);
            allNativeLibraryDirectories.addAll(origNativeLibraryDirectories);
            allNativeLibraryDirectories.addAll(origSystemNativeLibraryDirectories);

            Method makeElements = ShareReflectUtil.findMethod(dexPathList, "makePathElements", List.class, File.class, List.class);
            Object[] elements = (Object[])makeElements.invoke(dexPathList, allNativeLibraryDirectories, null, new ArrayList<IOException>());
            ShareReflectUtil.findField(dexPathList, "nativeLibraryPathElements").set(dexPathList, elements);
        }
    }

    /**
     * Same steps as V23, except that makePathElements takes only the list of directories.
     */
    private static final class V25 {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private static void install(ClassLoader loader, File addingLibDir) throws Throwable {
            Object dexPathList = ShareReflectUtil.findField(loader, "pathList").get(loader);
            Field nativeLibraryDirectoriesField = ShareReflectUtil.findField(dexPathList, "nativeLibraryDirectories");
            List<File> origNativeLibraryDirectories = (List)nativeLibraryDirectoriesField.get(dexPathList);
            if (origNativeLibraryDirectories == null) {
                origNativeLibraryDirectories = new ArrayList(2);
            }
            for (Iterator<File> iterator = origNativeLibraryDirectories.iterator(); iterator.hasNext();) {
                File libDir = iterator.next();
                if (addingLibDir.equals(libDir)) {
                    iterator.remove();
                    break;
                }
            }
            origNativeLibraryDirectories.add(0, addingLibDir);

            Field systemNativeLibraryDirectoriesField = ShareReflectUtil.findField(dexPathList, "systemNativeLibraryDirectories");
            List<File> origSystemNativeLibraryDirectories = (List)systemNativeLibraryDirectoriesField.get(dexPathList);
            if (origSystemNativeLibraryDirectories == null) {
                origSystemNativeLibraryDirectories = new ArrayList(2);
            }

            List<File> allNativeLibraryDirectories = new ArrayList<>(origNativeLibraryDirectories.size() + origSystemNativeLibraryDirectories.size() + 1);
            allNativeLibraryDirectories.addAll(origNativeLibraryDirectories);
            allNativeLibraryDirectories.addAll(origSystemNativeLibraryDirectories);

            Method makeElements = ShareReflectUtil.findMethod(dexPathList, "makePathElements", List.class);
            Object[] elements = (Object[])makeElements.invoke(dexPathList, allNativeLibraryDirectories);
            ShareReflectUtil.findField(dexPathList, "nativeLibraryPathElements").set(dexPathList, elements);
        }
    }

    /**
     * Chooses by API level. SDK above 25, or a 25 build with a nonzero preview number, uses V25
     * with a V23 fallback. 23 to 25 use V23 with a V14 fallback, 14 to 22 use V14, and lower
     * levels use V4. A missing directory is logged and skipped. A failure in a fallback propagates
     * to the caller.
     */
    private static void installNativeLibraryPath(ClassLoader classLoader, String nativeLibPath) throws Throwable {
        File nativeLibDir = new File(nativeLibPath);
        if (!nativeLibDir.exists()) {
            Logger.i(String.format("installNativeLibraryPath, folder %s is illegal", nativeLibDir));
            return;
        }
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.PREVIEW_SDK_INT != 0) || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            try {
                V25.install(classLoader, nativeLibDir);
            } catch (Throwable throwable) {
                Logger.i(String.format(Locale.CHINA, "installNativeLibraryPath, v25 fail, sdk: %d, error: %s, try to fallback to V23",
                        Build.VERSION.SDK_INT, throwable.getMessage()));
                V23.install(classLoader, nativeLibDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                V23.install(classLoader, nativeLibDir);
            } catch (Throwable throwable) {
                Logger.i(String.format(Locale.CHINA, "installNativeLibraryPath, v23 fail, sdk: %d, error: %s, try to fallback to V14",
                        Build.VERSION.SDK_INT, throwable.getMessage()));
                V14.install(classLoader, nativeLibDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            V14.install(classLoader, nativeLibDir);
        } else {
            V4.install(classLoader, nativeLibDir);
        }
    }
}
