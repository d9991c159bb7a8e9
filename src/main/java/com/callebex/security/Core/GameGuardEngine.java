/*
 * Loads a native protection library from app-private storage, starts its engine with a per-session
 * key file, and routes its callbacks either to a listener or to UI fallbacks. The constructor
 * extracts assets into the files directory, decrypts and loads the library with System.load,
 * builds the secure object factory and starts a StartupThread. startProtection must be called
 * after construction: it derives a random session hash, decrypts a second file under that name,
 * calls startEngine, and then starts monitoring. Events, errors and detections come back through
 * conditionCallback, which sends each detection log at most once per code, tracked by flag arrays.
 * Static accessors let helper classes read and drive engine state.
 */
package com.callebex.security.Core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.GameGuard.GameGuardEventListener;
import com.callebex.security.GameGuard.GameGuardEventParser;
import com.callebex.security.GameGuard.SecureLibrary;
import com.callebex.security.GameGuard.SecureObjectFactory;
import com.callebex.security.Interface.BaseEventInvoker;
import com.callebex.security.Interface.ObjectFactory;
import com.callebex.security.Interface.ObjectIntegrityManager;
import com.callebex.security.FileDecryptor;
import com.callebex.security.LoadErrorNotifier;
import com.callebex.security.MessageDialog;
import com.callebex.security.Update.UpdateChecker;
import com.callebex.security.DebugDetector;
import com.callebex.security.HttpPoster;
import com.callebex.security.EngineRunner;
import com.callebex.security.StartupThread;
import com.callebex.security.IntentReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameGuardEngine implements BaseEventInvoker {
    private static final String emptyValue = "";
    /**
     * Static, so every engine shares it and the last constructor to succeed wins; it stays null if
     * SecureLibrary construction throws, because that exception is swallowed.
     */
    private static SecureLibrary secureLibrary = null;
    private static ObjectFactory objectFactory = null;
    private GameGuardEventListener eventListener = null;
    private BroadcastReceiver receiver;
    /**
     * Set to this as the constructor's first step, so helpers reaching it through getInstance
     * always get a non-null engine.
     */
    private GameGuardEngine instance = null;
    private Context context = null;
    /**
     * Makes sure the MessageDialog fallback is posted at most once per engine, whatever detection
     * code triggers it.
     */
    private boolean uiNotified = false;
    /**
     * Set only when error code 6 arrives and no listener is registered; helpers poll it through
     * isExitRequested.
     */
    private boolean exitRequested = false;
    /**
     * Hex form of the random digest; it also names the decrypted session file whose path is passed
     * to startEngine.
     */
    private String sessionHash = null;
    private DebugDetector monitorThread = null;
    /**
     * Guards startMonitoring and stopMonitoring so that registering the receiver, starting
     * DebugDetector and calling the native resume or pause stay paired.
     */
    private volatile boolean running = false;
    /**
     * CRC of the last process command-line list seen for code 1, starting at 0; when a new list
     * hashes differently, the flags for that code are cleared so the change is logged and reported
     * again.
     */
    private long lastProcessCrc = 0L;
    private long lastApplicationCrc = 0L;
    private boolean stopped = false;
    /**
     * Holds 64 ids indexed by detection code, the same size as the flag arrays; the code selects
     * the id that NonceLogSender sends.
     */
    private String[] eventIds = {
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""),
            UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString(""), UpdateChecker.decodeString("")};
    private final String tag = "";
    private final String label = "";
    /**
     * Port used for the cache upload URL in uploadCacheFiles.
     */
    private final int port = 80;
    private final String libraryName = "";
    /**
     * Starts at 0 and changes only through incrementCounter, which pre-increments, so the first
     * call returns 1.
     */
    private int counter;
    /**
     * Indexed by detection code, so codes must fall in 0..63 or the array access throws. A true
     * value means the log for that code has already been started.
     */
    private boolean[] sentFlags;
    /**
     * Marks codes already passed to onDetected, so the listener hears about each code once until
     * its flags are cleared.
     */
    private boolean[] reportedFlags;
    private ObjectIntegrityManager integrityManager;

    // Accessors used by the helper classes in com.callebex.security.
    public static int incrementCounter(GameGuardEngine engine) {
        return ++engine.counter;
    }

    public static Context getContext(GameGuardEngine engine) {
        return engine.context;
    }

    public static ObjectIntegrityManager getIntegrityManager(GameGuardEngine engine) {
        return engine.integrityManager;
    }

    /**
     * Runs the whole zip-and-post upload synchronously on the caller's thread.
     */
    public static void requestCacheUpload(GameGuardEngine engine) {
        engine.uploadCacheFiles();
    }

    public static boolean isExitRequested(GameGuardEngine engine) {
        return engine.exitRequested;
    }

    public static boolean isStopped(GameGuardEngine engine) {
        return engine.stopped;
    }

    public static GameGuardEngine getInstance(GameGuardEngine engine) {
        return engine.instance;
    }

    /**
     * Order matters here: assets are extracted first so the files directory is populated before
     * decryption and System.load read from it. The flag arrays and the factory are set up before
     * StartupThread starts, so that thread sees a fully built engine.
     */
    public GameGuardEngine(Context ctx, GameGuardEventListener callback) {
        this.instance = this;
        this.context = ctx;
        this.eventListener = callback;
        this.counter = 0;
        byte[] publicKey = {};
        copyAssetsToFiles();
        try {
            FileDecryptor decrypter = new FileDecryptor(this.context);
            decrypter.setPublicKey(publicKey);
            decrypter.decryptFile(UpdateChecker.decodeString(""), UpdateChecker.decodeString(""));
            File file = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
            // After loading, the native methods declared below resolve against this library
            // through JNI; the extracted files are then removed from the files directory.
            System.load(file.getAbsolutePath());
            file.delete();
            new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString("")).delete();
        } catch (UnsatisfiedLinkError e) {
            // A failed link is only logged, and construction continues.
            Log.e("", UpdateChecker.decodeString(""));
            Log.e("", Log.getStackTraceString(e));
        } catch (Exception e) {
            // Any other failure is reported as error 9. With no listener, that posts
            // LoadErrorNotifier, which requires the context to be an Activity.
            this.instance.conditionCallback(1, 9, null);
        }
        this.sentFlags = new boolean[64];
        this.reportedFlags = new boolean[64];
        // Every code starts out neither sent nor reported.
        for (int i = 0; i < 64; i++) {
            this.sentFlags[i] = false;
            this.reportedFlags[i] = false;
        }
        // A GameGuardException here is swallowed, so objectFactory and integrityManager keep their
        // earlier values, which are null on the first construction.
        try {
            secureLibrary = new SecureLibrary(this.context, this);
            objectFactory = (ObjectFactory) secureLibrary.newInstance(UpdateChecker.decodeString(""));
            this.integrityManager = SecureObjectFactory.newInstanceOfObjectIntegrityManager();
        } catch (GameGuardException e) {
        }
        // Started last, after every field the thread might read has been assigned.
        new StartupThread(this).start();
    }

    @SuppressLint({"TrulyRandom"})
    public boolean startProtection(byte[] password) throws GameGuardException {
        // EngineRunner starts before session setup. The only failure thrown out of this method is
        // a missing digest algorithm; every later failure returns false.
        new EngineRunner(this).start();
        byte[] publicKey = {};
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(UpdateChecker.decodeString(""));
        } catch (Exception e) {
            throw new GameGuardException(UpdateChecker.decodeString(""), e);
        }
        // Two independent 256-byte random blocks are hashed together. BigInteger(1, …) treats the
        // digest as positive, so the hex has no sign but drops leading zeros: a digest starting
        // 0x0A gives a string starting with "a", which can make it shorter than twice the digest
        // length.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[256];
        random.nextBytes(bytes);
        digest.update(bytes);
        random.nextBytes(bytes);
        digest.update(bytes);
        BigInteger bi = new BigInteger(1, digest.digest());
        this.sessionHash = bi.toString(16);
        try {
            FileDecryptor decrypter = new FileDecryptor(this.context);
            decrypter.setPublicKey(publicKey);
            // The decrypted output is named after the session hash, so each session writes to a
            // distinct path, and that same path is then handed to startEngine.
            decrypter.decryptFile(UpdateChecker.decodeString(""), this.sessionHash);
        } catch (Exception e) {
            this.instance.conditionCallback(1, 9, null);
            return false;
        }
        // A negative result is reported as error 8. In that case the receiver is never created and
        // monitoring never starts.
        if (startEngine(this.context, this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString("") + this.sessionHash, password) < 0) {
            this.instance.conditionCallback(1, 8, null);
            return false;
        }
        // The receiver must exist before startMonitoring, which registers this field.
        this.receiver = new IntentReceiver(this);
        startMonitoring();
        return true;
    }

    @Override
    public void conditionCallback(int category, int code, byte[] reserved) {
        String buf;
        int i;
        String dateText;
        Object[] result;
        switch (category) {
            case 0:
                if (this.eventListener != null) {
                    this.eventListener.onEvent(code, reserved);
                    return;
                }
                return;
            case 1:
                if (code == 9999) {
                    // Error 9999 triggers a synchronous cache upload before the listener is told.
                    uploadCacheFiles();
                }
                // When a listener exists it takes over completely, and the exit flag for code 6
                // and the load-error dialog for code 9 are skipped.
                if (this.eventListener != null) {
                    this.eventListener.onError(code, reserved);
                    return;
                }
                if (code == 6) {
                    this.exitRequested = true;
                }
                if (code == 9) {
                    ((Activity) this.context).runOnUiThread(new LoadErrorNotifier(this.instance));
                    return;
                }
                return;
            case 2:
                buf = "";
                switch (code) {
                    case 1:
                        result = GameGuardEventParser.getInstance().parse(category, code, reserved);
                        CRC32 processCrc = new CRC32();
                        i = 0;
                        // Command lines are joined with a separator between items only, and the
                        // CRC covers the command lines alone. For example, processes "a" and "b"
                        // give buf "a", separator, "b".
                        while (i < result.length) {
                            GameGuardEventParser.Process p = (GameGuardEventParser.Process) result[i];
                            buf = buf + p.cmdline;
                            if (i < result.length - 1) {
                                buf = buf + UpdateChecker.decodeString("");
                            }
                            i++;
                            processCrc.update(p.cmdline.getBytes());
                        }
                        // If the same list arrives twice, the CRC matches and the flags stay set,
                        // so the second occurrence is neither logged nor reported again.
                        if (processCrc.getValue() != this.lastProcessCrc) {
                            this.sentFlags[code] = false;
                            this.reportedFlags[code] = false;
                            this.lastProcessCrc = processCrc.getValue();
                            break;
                        }
                        break;
                    case 33:
                        result = GameGuardEventParser.getInstance().parse(category, code, reserved);
                        CRC32 applicationCrc = new CRC32();
                        i = 0;
                        while (i < result.length) {
                            // Unlike case 1, a separator follows every entry, including the last
                            // one.
                            buf = buf + ((String) result[i]);
                            buf = buf + UpdateChecker.decodeString("");
                            applicationCrc.update(((String) result[i]).getBytes());
                            i++;
                        }
                        if (applicationCrc.getValue() != this.lastApplicationCrc) {
                            this.sentFlags[code] = false;
                            this.reportedFlags[code] = false;
                            this.lastApplicationCrc = applicationCrc.getValue();
                            break;
                        }
                        break;
                    case 5:
                        // String concatenation turns a missing property into the text "null".
                        buf = buf + System.getProperty(UpdateChecker.decodeString(""));
                        break;
                    case 14:
                        Date currentTime = new Date();
                        // Code 14 sends the package name and a timestamp with a fixed locale, and
                        // it is never passed to onDetected.
                        SimpleDateFormat simpleDate = new SimpleDateFormat(UpdateChecker.decodeString(""), Locale.KOREA);
                        dateText = simpleDate.format(currentTime);
                        buf = buf + this.context.getPackageName() + UpdateChecker.decodeString("") + dateText;
                        break;
                    case 34:
                        // The raw bytes are decoded with the platform default charset.
                        buf = buf + new String(reserved, 0, reserved.length);
                        break;
                    case 35:
                        buf = buf + new String(reserved, 0, reserved.length);
                        break;
                    default:
                        break;
                }
                // Code 0 is never logged. Only codes 1 and 33 ever clear their flags, so other
                // codes log once per engine. The flag is set only after the sender starts, so a
                // NameNotFoundException leaves it false and the next detection retries.
                if (code != 0 && !this.sentFlags[code]) {
                    try {
                        ApplicationInfo info = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
                        String userNo = info.metaData.getString(UpdateChecker.decodeString(""));
                        // An empty buf is replaced by a fixed decoded default before sending.
                        NonceLogSender logSender = new NonceLogSender(this.context, userNo, this.eventIds[code], buf.equals("") ? UpdateChecker.decodeString("") : buf, getVersionInfo());
                        logSender.start();
                        this.sentFlags[code] = true;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
                if (this.eventListener != null) {
                    // The listener sees each code except 14 once, until its flags are cleared.
                    if (code != 14 && !this.reportedFlags[code]) {
                        this.reportedFlags[code] = true;
                        this.eventListener.onDetected(code, reserved);
                        return;
                    }
                    return;
                } else if (!this.uiNotified) {
                    this.uiNotified = true;
                    ((Activity) this.context).runOnUiThread(new MessageDialog(this.instance));
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    public void stopMonitoring() {
        // This is a no-op unless startMonitoring has run, so repeated calls are harmless.
        if (!this.running) {
            return;
        }
        if (this.context != null) {
            try {
                // Exceptions are swallowed so that stopping the thread and the native pause still
                // happen.
                this.context.unregisterReceiver(this.receiver);
            } catch (Exception e) {
            }
        }
        try {
            if (this.monitorThread != null) {
                // The field is cleared so the next startMonitoring creates a fresh DebugDetector
                // instead of reusing a stopped one.
                this.monitorThread.requestStop();
                this.monitorThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The native pause runs after the Java-side monitors stop, and running is cleared last,
        // mirroring the order in startMonitoring.
        pause();
        this.running = false;
    }

    /**
     * Expects startProtection to have created the receiver. It registers the receiver, starts the
     * detector thread and calls the native resume, and only then marks the engine as running.
     */
    public void startMonitoring() {
        if (!this.running) {
            if (this.context != null) {
                this.context.registerReceiver(this.receiver, new IntentFilter(UpdateChecker.decodeString("")));
            }
            this.monitorThread = new DebugDetector(this.instance);
            this.monitorThread.start();
            resume();
            this.running = true;
        }
    }

    /**
     * Passes the call straight to the native command; the native side defines what the return
     * value means.
     */
    public int executeCommand(int command, byte[] parameter, byte[] reserved) {
        return command(command, parameter, reserved);
    }

    /**
     * stopped is set before stopEngine so helpers polling isStopped see it right away. Monitoring
     * is left to stopMonitoring.
     */
    public void shutdown() {
        this.stopped = true;
        stopEngine();
    }

    public String getVersionInfo() {
        // Fills the format with five values: the literal 1, native version type 1, the literal 3,
        // and types 6 and 7. This requires the native library to be loaded.
        return String.format(UpdateChecker.decodeString(""), 1, getVersion(1), 3, getVersion(6), getVersion(7));
    }

    /**
     * Zips every file in a cache subdirectory into an archive named with the current millisecond
     * time, so each call uses a distinct name, then posts it as multipart form data with the
     * package name.
     */
    private void uploadCacheFiles() {
        String cacheDir = this.context.getCacheDir().toString() + UpdateChecker.decodeString("");
        String zipFile = String.format(UpdateChecker.decodeString(""), this.context.getCacheDir().toString(), Long.toString(System.currentTimeMillis()));
        File cacheDirectory = new File(cacheDir);
        if (cacheDirectory.exists()) {
            File[] fileList = cacheDirectory.listFiles();
            // An empty directory means there is nothing to zip or post.
            if (fileList.length != 0) {
                HttpPoster poster = null;
                // If zipping fails, nothing is posted and the cache files stay for a later
                // attempt.
                if (!zipFiles(fileList, zipFile)) {
                    return;
                }
                try {
                    poster = new HttpPoster(new URL("", "", this.port, ""), 3);
                    poster.setTimeout(3000);
                    poster.addParameter(UpdateChecker.decodeString(""), this.context.getPackageName());
                    poster.addParameter(UpdateChecker.decodeString(""), UpdateChecker.decodeString(""));
                    poster.addFileParameter(UpdateChecker.decodeString(""), new File(zipFile));
                    poster.postMultipart();
                } catch (IOException e) {
                    // After a failed post the method returns before deleting anything, so the same
                    // files are retried next time; disconnect still runs in the finally block.
                    return;
                } finally {
                    if (poster != null) {
                        poster.disconnect();
                    }
                }
                // Originals and the archive are deleted only after the post completes without an
                // IOException.
                for (File delete : fileList) {
                    delete.delete();
                }
                new File(zipFile).delete();
            }
        }
    }

    /**
     * Returns true only if every file was copied into the archive; the first IOException makes it
     * return false. Entry names are the paths as given, and files from listFiles carry their
     * parent directory.
     */
    private boolean zipFiles(File[] files, String zipFile) {
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            for (File file : files) {
                zos.putNextEntry(new ZipEntry(file.getPath()));
                FileInputStream in = new FileInputStream(file);
                try {
                    while (true) {
                        // read returns -1 at end of stream, which ends the copy loop for this
                        // entry.
                        int len = in.read(buffer);
                        if (len <= 0) {
                            break;
                        }
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    // Each input is closed even when writing to the archive fails.
                    in.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zos != null) {
                    zos.closeEntry();
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stays null until a constructor creates the factory without throwing.
     */
    public static ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static SecureLibrary getSecureLibrary() {
        return secureLibrary;
    }

    /**
     * Extracts four assets into the files directory. Each block is skipped when its target already
     * exists, so repeated construction does not overwrite files that are present. An IOException
     * silently skips that file and leaves it absent.
     */
    private void copyAssetsToFiles() {
        String cpu_abi = UpdateChecker.decodeString("");
        // The asset folder defaults to one ABI name and switches only when Build.CPU_ABI compares
        // equal to another. The first two assets come from ABI-specific paths, and the last two do
        // not.
        if (Build.CPU_ABI.compareTo(UpdateChecker.decodeString("")) == 0) {
            cpu_abi = UpdateChecker.decodeString("");
        }
        File file = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file.exists()) {
            try {
                InputStream inputStream = this.context.getAssets().open(UpdateChecker.decodeString("") + cpu_abi + UpdateChecker.decodeString(""));
                if (inputStream != null) {
                    FileOutputStream fileOutputStream = this.context.openFileOutput(UpdateChecker.decodeString(""), Context.MODE_PRIVATE);
                    // Copies in 4096-byte chunks until read reports no more data, then closes both
                    // streams.
                    byte[] b = new byte[4096];
                    while (true) {
                        int readBytes = inputStream.read(b);
                        if (readBytes > 0) {
                            fileOutputStream.write(b, 0, readBytes);
                        } else {
                            fileOutputStream.close();
                            inputStream.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        file = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file.exists()) {
            try {
                InputStream inputStream = this.context.getAssets().open(UpdateChecker.decodeString("") + cpu_abi + UpdateChecker.decodeString(""));
                if (inputStream != null) {
                    FileOutputStream fileOutputStream = this.context.openFileOutput(UpdateChecker.decodeString(""), Context.MODE_PRIVATE);
                    byte[] b = new byte[4096];
                    while (true) {
                        int readBytes = inputStream.read(b);
                        if (readBytes > 0) {
                            fileOutputStream.write(b, 0, readBytes);
                        } else {
                            fileOutputStream.close();
                            inputStream.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        file = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file.exists()) {
            try {
                InputStream inputStream = this.context.getAssets().open(UpdateChecker.decodeString(""));
                if (inputStream != null) {
                    FileOutputStream fileOutputStream = this.context.openFileOutput(UpdateChecker.decodeString(""), Context.MODE_PRIVATE);
                    byte[] b = new byte[4096];
                    while (true) {
                        int readBytes = inputStream.read(b);
                        if (readBytes > 0) {
                            fileOutputStream.write(b, 0, readBytes);
                        } else {
                            fileOutputStream.close();
                            inputStream.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        file = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file.exists()) {
            try {
                // This block closes its streams after the loop rather than inside it, which has
                // the same effect.
                InputStream inputStream = this.context.getAssets().open(UpdateChecker.decodeString(""));
                if (inputStream != null) {
                    FileOutputStream fileOutputStream = this.context.openFileOutput("", Context.MODE_PRIVATE);
                    byte[] b = new byte[4096];
                    while (true) {
                        int readBytes = inputStream.read(b);
                        if (readBytes <= 0) {
                            break;
                        }
                        fileOutputStream.write(b, 0, readBytes);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Called by stopMonitoring after the detector thread stops; resume is its counterpart in
     * startMonitoring.
     */
    private native void pause();

    private native void resume();

    private native int command(int command, byte[] parameter, byte[] reserved);

    /**
     * startProtection treats a negative return as failure, reported as error 8.
     */
    private native int startEngine(Context context, String path, byte[] password);

    private native void stopEngine();

    /**
     * Queried with types 1, 6 and 7 to build getVersionInfo.
     */
    private native int getVersion(int type);
}
