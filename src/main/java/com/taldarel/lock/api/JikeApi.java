/*
 * Static entry points that each put their arguments into an entity and hand it, with a numeric
 * action code, to post. post wraps the entity in a JikeRequest, serializes it to JSON and sends it
 * to Protocol.ServerUrl from a background task. It then decodes the JikeResponse and, on a success
 * code, parses its data into the type the listener declares. The listener gets onFinishInBackgroud
 * inside the background step, then onSucceed or onError, then onFinished. Every failure path ends
 * with a ResultCode, so no callback sees a null response.
 */
package com.taldarel.lock.api;

import android.content.Context;
import android.text.TextUtils;

import com.renlara.library.downloader.core.AsyncTask;
import com.renlara.library.json.JsonBuilder;
import com.renlara.library.util.HttpUtil;
import com.taldarel.lock.entity.BaseEntity;
import com.taldarel.lock.entity.BaseEntityList;
import com.taldarel.lock.entity.Device;
import com.taldarel.lock.entity.Event;
import com.taldarel.lock.entity.News;
import com.taldarel.lock.entity.NewsCategory;
import com.taldarel.lock.utils.DeviceUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JikeApi {

    /**
     * 获取新闻
     * @param offset 开始位置
     * @param number 数量
     */
    public static void requestNews(Context context, int offset, int number, ObtainListener<List<News>> listener) {
        // Only offset and count are set; the other News fields are left null.
        News param = new News();
        param.offset = offset;
        param.count = number;
        post(context, 10101, param, listener);
    }

    /**
     * 获取新闻分类
     * @param offset 开始位置
     * @param number 数量
     */
    public static void requestNewsCategory(Context context, int offset, int number, ObtainListener<List<NewsCategory>> listener) {
        // The category request reuses a News entity for its paging fields, under its own action
        // code 10102.
        News param = new News();
        param.offset = offset;
        param.count = number;
        post(context, 10102, param, listener);
    }

    /**
     * 获取新闻明细
     * @param newsId 新闻ID
     */
    public static void requestNewsDetail(Context context, Integer newsId, ObtainListener<News> listener) {
        // Only id is set; the listener's type decides what the reply data is decoded into.
        News param = new News();
        param.id = newsId;
        post(context, 10201, param, listener);
    }


    /**
     * 上传设备信息
     */
    public static void reportrDevice(Context context, ObtainListener<Void> listener) {
        // The device snapshot built by DeviceUtil is passed on as the request entity.
        Device param = DeviceUtil.getDeviceInfo(context);
        post(context, 10301, param, listener);
    }


    /**
     * 上传Events日志信息
     */
    public static void reportEvents(Context context, BaseEntityList<Event> events, ObtainListener<Void> listener) {
        post(context, 10302, events, listener);
    }
    /**
     * 上传Event日志信息
     */
    public static void reportEvent(Context context, Event event, ObtainListener<Void> listener) {
        // Wraps the single event in a one-item list so it goes through the same action 10302 as a
        // batch upload.
        BaseEntityList<Event> list = new BaseEntityList<Event>();
        List<Event> items = new ArrayList<Event>();
        items.add(event);
        list.list = items;
        reportEvents(context, list, listener);
    }


    /**
     * 上传新闻分类
     */
    public static void reportCategories(Context context, BaseEntityList<NewsCategory> categories, ObtainListener<Void> listener) {
        post(context, 10303, categories, listener);
    }
    /**
     * 上传新闻分类
     */
    public static void reportCategory(Context context, NewsCategory category, ObtainListener<Void> listener) {
        // Same single-item wrapping as reportEvent, sent under action 10303.
        BaseEntityList<NewsCategory> list = new BaseEntityList<NewsCategory>();
        List<NewsCategory> items = new ArrayList<NewsCategory>();
        items.add(category);
        list.list = items;
        reportCategories(context, list, listener);
    }



    /**
     * Builds the Task holder here and passes it as the execute argument; doInBackground reads it
     * back from params[0] and fills in request, response and result on that same object.
     */
    private static <T> void post(Context context, int action, BaseEntity e, ObtainListener<T> listener) {
        Task<T> t = new Task<T>(context, action, e, listener);
        new AsyncTask<Object, Void, Task<T>>(){

            @Override
            protected Task<T> doInBackground(Object... params) {

                // The unchecked cast holds because execute is called with exactly this one Task.
                Task<T> task = (Task<T>) params[0];
                try {
                    // JikeRequest turns the entity into a JSON string, so the body nests the
                    // entity's JSON as a string under data.
                    task.request = new JikeRequest(task.context, task.action, task.entity);
                    JsonBuilder jsonBuilder = new JsonBuilder();
                    String requestStr = jsonBuilder.toJson(task.request);

                    URL url = new URL(Protocol.ServerUrl);
                    String ret = HttpUtil.doPost(url, requestStr);

                    if(!TextUtils.isEmpty(ret)){
                        task.response = jsonBuilder.fromJson(ret, JikeResponse.class);
                        // code is a boxed Integer, so a reply without it unboxes null here and
                        // throws. The generic catch below then marks it DATA_ERROR.
                        if(task.response.code == ResultCode.SUCCESS.code){
                            // A data value that is empty, or is the JSON text of an empty string,
                            // leaves result null even on SUCCESS, so onSucceed can receive null.
                            if(!TextUtils.isEmpty(task.response.data) && !"\"\"".equals(task.response.data)){
				                // The listener's type field supplies the target type, because T
				                // itself is erased at runtime.
				                task.result = jsonBuilder.fromJson(task.response.data, task.listener.type);
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure sets NET_ERROR only when no reply has been decoded yet; an
                    // already decoded response keeps its code.
                    if(task.response == null){
                        task.response = new JikeResponse();
                        task.response.code = ResultCode.NET_ERROR.code;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply whose data cannot be parsed is a data error, not a success with no
                    // result.
                    if(task.response != null){
                        task.response.code = ResultCode.DATA_ERROR.code;
                    }
                }finally{
                    // Any other failure before a reply, or an empty reply, leaves response null.
                    // It then becomes SERVER_ERROR, so the callbacks below never see a null
                    // response.
                    if(task.response == null){
                        task.response = new JikeResponse();
                        task.response.code = ResultCode.SERVER_ERROR.code;
                    }
                    // This runs still inside doInBackground, before onPostExecute, and receives
                    // the same result that onSucceed will get.
                    task.listener.onFinishInBackgroud(task.context, ResultCode.getEnum(task.response.code), task.result);
                }


                return task;
            }

            @Override
            protected void onPostExecute(Task<T> task) {

                // Codes that no constant lists map to UNKOWN, which takes the error branch here.
                ResultCode resultCode = ResultCode.getEnum(task.response.code);
	            if(resultCode == ResultCode.SUCCESS){
		            task.listener.onSucceed(task.context, task.result);
	            }else{
		            task.listener.onError(task.context, resultCode);
	            }
                // Runs after either branch, so it is the callback to use for work that must happen
                // whether the request succeeded or failed.
                task.listener.onFinished(task.context, resultCode);

            }

        }.execute(t);
    }

    /**
     * Per-request state shared by the background and post-execute steps. The first four fields are
     * inputs; request, response and result are filled in while the request runs.
     */
    private static class Task<T> {

        private Context context;
        private int action;
        private BaseEntity entity;
        private ObtainListener<T> listener;

        // 执行过程产生
        private JikeRequest request;
        private JikeResponse response;
        private T result;

        private Task(Context context, int action, BaseEntity e, ObtainListener<T> listener) {
            this.action = action;
            this.entity = e;
            this.listener = listener;
            // Only the application context is kept, so an Activity passed in is not held for the
            // life of the request; a null context stays null.
            if(context != null){
                this.context = context.getApplicationContext();
            }
        }
    }
}
