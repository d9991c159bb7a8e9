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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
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
    private static SecureLibrary secureLibrary = null;
    private static ObjectFactory objectFactory = null;
    private GameGuardEventListener eventListener = null;
    private BroadcastReceiver receiver;
    private GameGuardEngine instance = null;
    private Context context = null;
    private boolean uiNotified = false;
    private boolean exitRequested = false;
    private String sessionHash = null;
    private DebugDetector monitorThread = null;
    private volatile boolean running = false;
    private long lastProcessCrc = 0L;
    private long lastCrc = 0L;
    private boolean stopped = false;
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
    private final int port = 80;
    private final String libraryName = "";
    private int counter;
    private boolean[] sentFlags;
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
            System.load(file.getAbsolutePath());
            file.delete();
            new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString("")).delete();
        } catch (UnsatisfiedLinkError e) {
            Log.e("", UpdateChecker.decodeString(""));
            Log.e("", Log.getStackTraceString(e));
        } catch (Exception e) {
            this.instance.conditionCallback(1, 9, null);
        }
        this.sentFlags = new boolean[64];
        this.reportedFlags = new boolean[64];
        for (int i = 0; i < 64; i++) {
            this.sentFlags[i] = false;
            this.reportedFlags[i] = false;
        }
        try {
            secureLibrary = new SecureLibrary(this.context, this);
            objectFactory = (ObjectFactory) secureLibrary.newInstance(UpdateChecker.decodeString(""));
            this.integrityManager = SecureObjectFactory.newInstanceOfObjectIntegrityManager();
        } catch (GameGuardException e) {
        }
        new StartupThread(this).start();
    }

    @SuppressLint({"TrulyRandom"})
    public boolean startProtection(byte[] password) throws GameGuardException {
        boolean ret = false;
        new EngineRunner(this).start();
        byte[] publicKey = {};
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(UpdateChecker.decodeString(""));
        } catch (Exception e) {
            throw new GameGuardException(UpdateChecker.decodeString(""), e);
        }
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
            decrypter.decryptFile(UpdateChecker.decodeString(""), this.sessionHash);
        } catch (Exception e) {
            this.instance.conditionCallback(1, 9, null);
            return ret;
        }
        if (startEngine(this.context, this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString("") + this.sessionHash, password) < 0) {
            this.instance.conditionCallback(1, 8, null);
            return ret;
        }
        this.receiver = new IntentReceiver(this);
        startMonitoring();
        ret = true;
        return ret;
    }

    @Override
    public void conditionCallback(int category, int code, byte[] reserved) {
        String buf;
        int i;
        String mOnlyName;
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
                    uploadCacheFiles();
                }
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
                buf = new String();
                switch (code) {
                    case 1:
                        result = GameGuardEventParser.getInstance().parse(category, code, reserved);
                        CRC32 crc32 = new CRC32();
                        i = 0;
                        while (i < result.length) {
                            GameGuardEventParser.Process p = (GameGuardEventParser.Process) result[i];
                            buf = buf + p.cmdline;
                            if (i < result.length - 1) {
                                buf = buf + UpdateChecker.decodeString("");
                            }
                            i++;
                            crc32.update(p.cmdline.getBytes());
                        }
                        if (crc32.getValue() != this.lastProcessCrc) {
                            this.sentFlags[code] = false;
                            this.reportedFlags[code] = false;
                            this.lastProcessCrc = crc32.getValue();
                            break;
                        }
                        break;
                    case 33:
                        result = GameGuardEventParser.getInstance().parse(category, code, reserved);
                        CRC32 crc322 = new CRC32();
                        i = 0;
                        while (i < result.length) {
                            buf = buf + ((String) result[i]);
                            buf = buf + UpdateChecker.decodeString("");
                            Object entry = result[i];
                            i++;
                            crc322.update(((String) entry).getBytes());
                        }
                        if (crc322.getValue() != this.lastCrc) {
                            this.sentFlags[code] = false;
                            this.reportedFlags[code] = false;
                            this.lastCrc = crc322.getValue();
                            break;
                        }
                        break;
                    case 5:
                        buf = buf + System.getProperty(UpdateChecker.decodeString(""));
                        break;
                    case 14:
                        Date currentTime = new Date();
                        SimpleDateFormat simpleDate = new SimpleDateFormat(UpdateChecker.decodeString(""), Locale.KOREA);
                        mOnlyName = simpleDate.format(currentTime);
                        buf = buf + this.context.getPackageName() + UpdateChecker.decodeString("") + mOnlyName;
                        break;
                    case 34:
                        buf = buf + new String(reserved, 0, reserved.length);
                        break;
                    case 35:
                        buf = buf + new String(reserved, 0, reserved.length);
                        break;
                    default:
                        break;
                }
                if (code != 0 && !this.sentFlags[code]) {
                    try {
                        ApplicationInfo info = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 128);
                        String mUserNo = info.metaData.getString(UpdateChecker.decodeString(""));
                        NonceLogSender logSender = new NonceLogSender(this.context, mUserNo, this.eventIds[code], buf.equals("") ? UpdateChecker.decodeString("") : buf, getVersionInfo());
                        logSender.start();
                        this.sentFlags[code] = true;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
                if (this.eventListener != null) {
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
        if (!this.running) {
            return;
        }
        if (this.context != null) {
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (Exception e) {
            }
        }
        try {
            if (this.monitorThread != null) {
                this.monitorThread.requestStop();
                this.monitorThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        pause();
        this.running = false;
    }

    public void startMonitoring() {
        if (!this.running) {
            if (this.context != null) {
                this.context.registerReceiver(this.receiver, new IntentFilter(UpdateChecker.decodeString("")));
            }
            this.monitorThread = new DebugDetector(this.instance, null);
            this.monitorThread.start();
            resume();
            this.running = true;
        }
    }

    public int executeCommand(int command, byte[] parameter, byte[] reserved) {
        return command(command, parameter, reserved);
    }

    public void shutdown() {
        this.stopped = true;
        stopEngine();
    }

    public String getVersionInfo() {
        return new String(String.format(UpdateChecker.decodeString(""), new Object[]{Integer.valueOf(1), Integer.valueOf(getVersion(1)), Integer.valueOf(3), Integer.valueOf(getVersion(6)), Integer.valueOf(getVersion(7))}));
    }

    private void uploadCacheFiles() {
        String cacheDir = this.context.getCacheDir().toString() + UpdateChecker.decodeString("");
        String zipFile = String.format(UpdateChecker.decodeString(""), this.context.getCacheDir().toString(), Long.toString(System.currentTimeMillis()));
        File cacheDirtory = new File(cacheDir);
        if (cacheDirtory.exists()) {
            File[] fileList = cacheDirtory.listFiles();
            if (fileList.length != 0) {
                HttpPoster poster = null;
                if (!zipFiles(fileList, zipFile)) {
                    return;
                }
                try {
                    poster = new HttpPoster(new URL("", "", 80, ""), 3);
                    poster.setTimeout(3000);
                    poster.addParameter(UpdateChecker.decodeString(""), this.context.getPackageName());
                    poster.addParameter(UpdateChecker.decodeString(""), UpdateChecker.decodeString(""));
                    poster.addFileParameter(UpdateChecker.decodeString(""), new File(zipFile));
                    poster.postMultipart();
                    if (poster != null) {
                        poster.disconnect2();
                    }
                } catch (MalformedURLException e) {
                    if (poster != null) {
                        poster.disconnect2();
                    }
                    return;
                } catch (IOException e) {
                    if (poster != null) {
                        poster.disconnect2();
                    }
                    return;
                } catch (Throwable th) {
                    if (poster != null) {
                        poster.disconnect2();
                    }
                    throw th;
                }
                for (File delete : fileList) {
                    delete.delete();
                }
                new File(zipFile).delete();
            }
        }
    }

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
                        int len = in.read(buffer);
                        if (len <= 0) {
                            break;
                        }
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
            try {
                zos.closeEntry();
                zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        } catch (FileNotFoundException e) {
            try {
                if (zos != null) {
                    zos.closeEntry();
                    zos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        } catch (IOException e) {
            try {
                zos.closeEntry();
                zos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        } catch (Throwable th) {
            try {
                zos.closeEntry();
                zos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw th;
        }
    }

    public static ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static SecureLibrary getSecureLibrary() {
        return secureLibrary;
    }

    private void copyAssetsToFiles() {
        String cpu_abi = UpdateChecker.decodeString("");
        if (Build.CPU_ABI.compareTo(UpdateChecker.decodeString("")) == 0) {
            cpu_abi = UpdateChecker.decodeString("");
        }
        File file = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file.exists()) {
            try {
                InputStream inputStream = this.context.getAssets().open(UpdateChecker.decodeString("") + cpu_abi + UpdateChecker.decodeString(""));
                if (inputStream != null) {
                    FileOutputStream fileOutputStream = this.context.openFileOutput(UpdateChecker.decodeString(""), 0);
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
        File file2 = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file2.exists()) {
            try {
                InputStream inputStream2 = this.context.getAssets().open(UpdateChecker.decodeString("") + cpu_abi + UpdateChecker.decodeString(""));
                if (inputStream2 != null) {
                    FileOutputStream fileOutputStream2 = this.context.openFileOutput(UpdateChecker.decodeString(""), 0);
                    byte[] b2 = new byte[4096];
                    while (true) {
                        int readBytes2 = inputStream2.read(b2);
                        if (readBytes2 > 0) {
                            fileOutputStream2.write(b2, 0, readBytes2);
                        } else {
                            fileOutputStream2.close();
                            inputStream2.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        File file3 = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file3.exists()) {
            try {
                InputStream inputStream3 = this.context.getAssets().open(UpdateChecker.decodeString(""));
                if (inputStream3 != null) {
                    FileOutputStream fileOutputStream3 = this.context.openFileOutput(UpdateChecker.decodeString(""), 0);
                    byte[] b3 = new byte[4096];
                    while (true) {
                        int readBytes3 = inputStream3.read(b3);
                        if (readBytes3 > 0) {
                            fileOutputStream3.write(b3, 0, readBytes3);
                        } else {
                            fileOutputStream3.close();
                            inputStream3.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        File file4 = new File(this.context.getFilesDir().getAbsolutePath() + UpdateChecker.decodeString(""));
        if (!file4.exists()) {
            try {
                InputStream inputStream4 = this.context.getAssets().open(UpdateChecker.decodeString(""));
                if (inputStream4 != null) {
                    FileOutputStream fileOutputStream4 = this.context.openFileOutput("", 0);
                    byte[] b4 = new byte[4096];
                    while (true) {
                        int readBytes4 = inputStream4.read(b4);
                        if (readBytes4 <= 0) {
                            break;
                        }
                        fileOutputStream4.write(b4, 0, readBytes4);
                    }
                    fileOutputStream4.close();
                    inputStream4.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private native void pause();

    private native void resume();

    private native int command(int command, byte[] parameter, byte[] reserved);

    private native int startEngine(Context context, String path, byte[] password);

    private native void stopEngine();

    private native int getVersion(int type);
}
