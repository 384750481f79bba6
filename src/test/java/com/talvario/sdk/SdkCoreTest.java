package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.talvario.sdk.clog.CLogLine;
import com.talvario.sdk.clog.CLogger;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class SdkCoreTest {

    @Test
    public void cloggerWritesAndRotates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CLogger logger = new CLogger(context);
        logger.write(new CLogLine(0L, "INFO", "Test", 1L, "hello", false));
        logger.flush();
        logger.rotate();
        List<File> rotated = CLogger.getRotatedFiles(context);
        assertEquals(1, rotated.size());
        String text = new String(Files.readAllBytes(rotated.get(0).toPath()), "UTF-8");
        assertEquals("1970-01-01T00:00:00.000Z INFO (1) Test: hello\n", text);
    }

    @Test
    public void clogInitRegistersRemoteAction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CLog.init(context);
        CLog.w("Test", "before rotate");
        // rotate without scheduling an upload (WorkManager is not set up here)
        CLog.rotate(false);
        long end = System.currentTimeMillis() + 10000;
        while (CLogger.getRotatedFiles(context).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(!CLogger.getRotatedFiles(context).isEmpty());

        final AtomicReference<RemoteAction> seen = new AtomicReference<>();
        RemoteActionDispatcher dispatcher = RemoteActionDispatcher.get(new DefaultCoreEnv(context));
        dispatcher.registerHandler("test_action", new RemoteActionHandler() {
            @Override
            public void execute(RemoteAction action) {
                seen.set(action);
            }
        });
        assertTrue(dispatcher.dispatch(new RemoteAction("test_action", new HashMap<String, String>())));
        assertEquals("test_action", seen.get().name);
        assertTrue(!dispatcher.dispatch(new RemoteAction("unknown", null)));
    }

    @Test
    public void gsonAndErrors() {
        Date d = GsonHelper.getGson().fromJson("\"2020-01-31T12:00:00Z\"", Date.class);
        assertEquals(1580472000000L, d.getTime());
        assertEquals("\"2020-01-31T12:00:00.000Z\"", GsonHelper.getGson().toJson(d));
        AppServerResponseException e = GsonHelper.getGson().fromJson(
                "{\"error_code\":1,\"error_message\":\"taken\",\"error_info\":{\"conflict_fields\":[\"email\"]}}",
                AppServerResponseException.class);
        assertEquals(AppServerErrorCode.ALREADY_REGISTERED, e.errorCode);
        assertEquals("email", e.errorInfo.conflictFields.get(0));
    }

    @Test
    public void endpointComesFromTheAppsServiceConfiguration() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfiguration.setServiceConfiguration(new ServiceConfiguration() {
            @Override
            public String getCmtApiKey() {
                return "";
            }

            @Override
            public String getEndpoint() {
                return "http://127.0.0.1:8089/";
            }

            @Override
            public ComponentName getTripRecordingService() {
                return null;
            }

            @Override
            public ComponentName getAnomalyReceiver() {
                return null;
            }
        });
        assertEquals("http://127.0.0.1:8089", AppConfiguration.getConfiguration(context).getEndpoint());
        assertNotNull(AppConfiguration.getConfiguration(context).getDeviceID());
        assertEquals(AppConfiguration.getConfiguration(context).getDeviceID(),
                AppConfiguration.getConfiguration(context).getDeviceID());
    }
}
