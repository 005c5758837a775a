package com.renlara.commonservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renlara.commonservice.entity.BaseServiceEntity;
import com.renlara.commonservice.entity.DeviceInfo;
import com.renlara.commonservice.entity.ExceptionInfo;
import com.renlara.commonservice.entity.Feedback;
import com.renlara.commonservice.entity.ProgramExceptions;
import com.renlara.commonservice.entity.Version;
import com.renlara.commonservice.other.DeviceInfoProvider;
import com.renlara.commonservice.other.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CommonServiceApi {
    static WeakReference<DeviceInfo> cachedDeviceInfo = new WeakReference<DeviceInfo>(null);

    public static void getVersion(Context context, ServiceListener<Version> listener) {
        post(context, 1000101, new Version(), listener);
    }

    public static void feedback(Context context, String contact, String content, ServiceListener<Feedback> listener) {
        Feedback feedback = new Feedback();
        feedback.contact = contact;
        feedback.content = content;
        try {
            DeviceInfo deviceInfo = cachedDeviceInfo.get();
            if (deviceInfo == null) {
                deviceInfo = DeviceInfoProvider.create(context);
                cachedDeviceInfo = new WeakReference<DeviceInfo>(deviceInfo);
            }
            feedback.extra = JsonUtils.toJson(deviceInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(context, 1000102, feedback, listener);
    }

    public static void reportException(Context context, Throwable throwable, String extra, ServiceListener<ProgramExceptions> listener) {
        List<ExceptionInfo> exceptionList = new ArrayList<ExceptionInfo>();
        exceptionList.add(new ExceptionInfo(throwable, extra));
        reportExceptions(context, exceptionList, listener);
    }

    public static void reportExceptions(Context context, List<ExceptionInfo> exceptionList, ServiceListener<ProgramExceptions> listener) {
        ProgramExceptions programExceptions = new ProgramExceptions();
        programExceptions.exceptions = exceptionList;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            if (packageInfo != null) {
                programExceptions.versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (programExceptions.versionCode == null) {
                programExceptions.versionCode = -1;
            }
        }
        try {
            programExceptions.device = cachedDeviceInfo.get();
            if (programExceptions.device == null) {
                programExceptions.device = DeviceInfoProvider.create(context);
                cachedDeviceInfo = new WeakReference<DeviceInfo>(programExceptions.device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(context, 1000103, programExceptions, listener);
    }

    private static <T> void post(Context context, int act, BaseServiceEntity entity, ServiceListener<T> listener) {
        ServiceRequest<T> request = new ServiceRequest<T>(context, act, entity, listener);
        new RequestTask().execute(request);
    }
}
