/*
 * Records a video with the Aliyun recorder, or picks and crops one with the cropper, then uploads
 * the file to Aliyun VOD and hands the play info back to the caller. start() stores a static
 * listener and passes the duration and type extras. onCreate sends an asynchronous request for
 * upload credentials, builds the uploader and its callbacks, and then opens the recorder for type
 * camera or the cropper for any other type. The path that comes back in onActivityResult is posted
 * to the handler as a what=1 message, and the handler queues the file and starts the upload. When
 * the upload succeeds, fetchPlayInfo asks the server for play info; every failure path ends in
 * uploadFailed, which reports null and closes the page.
 */
package com.briveno.wukongzhujiao;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.aliyun.apsaravideo.recorder.AliyunVideoRecorder;
import com.aliyun.snap.crop.AliyunVideoCropActivity;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.aliyun.svideo.sdk.external.struct.snap.AliyunSnapVideoParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AVideoActivity  extends Activity {
    public static String region = "cn-shanghai";
    public static boolean recordUploadProgress = true; // To set whether to record upload progress info.

    /**
     * Static so that start() can hand it over before the activity exists. Each start() call
     * replaces the previous listener, and nothing here clears it, so it outlives the page.
     */
    private static UploadResultListener uploadCallback;
    /**
     * Built in onCreate just before createUploadVideo uses it; both server calls share this
     * client.
     */
    private OkHttpClient httpClient;
    String tag="AVideoActivity";
    /**
     * Set to 3 in onCreate and used unchanged by the recorder, the cropper and the
     * record-then-crop intent.
     */
    private int resolutionMode;
    private int ratioMode = 2;

    /**
     * 画面质量
     */
    private VideoQuality videoQuality;
    /**
     * 编码类型
     */
    private VideoCodecs videoCodec = VideoCodecs.H264_HARDWARE;
    /**
     * 裁剪模式
     */
    private VideoDisplayMode cropMode = VideoDisplayMode.FILL;

    /** 所需的全部权限 */
    String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /** 请求码 */
    private static final int REQUEST_CODE_PERMISSION = 1000;

    private static final int REQUEST_RECORD = 2001;//录制
    private static final int REQUEST_CROP = 2002;//裁剪
    /**
     * Request code for the cropper that opens after a recording returns result_type 4002. Its
     * result is read without checking resultCode.
     */
    private static final int REQUEST_RECORD_AND_CROP = 2003;//录制然后裁剪

    public interface  UploadResultListener{
        public void onUploadResult(String info,String vodId);
    }

    /**
     * Filled only from createUploadVideo's response, on OkHttp's callback thread. These fields
     * stay null if that response has no data object.
     */
    private String uploadAuth = null;
    private String uploadAddress = null;
    /**
     * Also gates fetchPlayInfo and is passed to the listener even on failure, where it may still
     * be null.
     */
    private String videoId=null;
    /**
     * Counts queued files. buildVodInfo reads it before the increment, so the first file gets
     * suffix 0.
     */
    int uploadCount = 0;
    /**
     * Created in onCreate after the uploader. Both onActivityResult and the upload-success
     * callback need it to exist.
     */
    Handler handler;

    /**
     * Stays 30 only when the activity starts without extras. Otherwise it is replaced by the
     * duration extra, which is 0 if that key is missing, per Bundle.getInt.
     */
    int  maxDuration=30;
    /**
     * Only the value camera opens the recorder; any other value opens the cropper.
     */
    String recordType="photo";
    /**
     * Launch through this method so that the listener and both extras are set before onCreate
     * reads them.
     */
    public static void start(int duration, String type, Context context, UploadResultListener listener) {
        AVideoActivity.uploadCallback = listener;
        Intent intent = new Intent(context, AVideoActivity.class);
        intent.putExtra("duration", duration);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
    //获取播放信息
    private void fetchPlayInfo() {
        // Without a VideoId from createUploadVideo, nothing is reported and the page stays open.
        if (videoId == null) {
            return;
        }
        String url= "https://vod.example/d/aliyun/vod/getplayinfo?videoId="+videoId;
        Request request = new Request.Builder().url(url).build();
        // enqueue runs both callbacks on an OkHttp worker thread, not on the main thread.
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A caller waiting on the activity result sees RESULT_CANCELED;
                        // uploadFailed then reports null to the listener.
                        setResult(RESULT_CANCELED);
                        uploadFailed();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody responseBody = response.body();
                        // A non-2xx status closes the body and takes the same failure path as a
                        // network error.
                        if (!response.isSuccessful()) {
                            responseBody.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                        } else {
                            // The raw body goes on unchanged, both to the listener and as the data
                            // extra, together with videoId.
                            String playinfo=responseBody.string();
                            Intent intent=new Intent();
                            intent.putExtra("data",playinfo);
                            intent.putExtra("videoId",videoId);
                            if(uploadCallback!=null){
                                uploadCallback.onUploadResult(playinfo,videoId);
                            }
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }
                });
    }

    //上传失败：调用方收到空的播放信息，页面关闭
    private void uploadFailed() {
        // Reports null info with the current videoId, which is non-null if the credentials arrived
        // before the upload failed.
        if(uploadCallback!=null){
            uploadCallback.onUploadResult(null,videoId);
        }
        finish();
    }

    /**
     * Example: the first upload (uploadCount 0) with credentials gets title 标题0, desc 描述0,
     * category 0, tag 标签0, no watermark and priority 7. Without credentials, the watermark and
     * priority settings are replaced by user data 自定义数据0.
     */
    private VodInfo buildVodInfo() {
        VodInfo vodInfo = new VodInfo();
        vodInfo.setTitle("标题" + uploadCount);//设置视频标题
        vodInfo.setDesc("描述" + uploadCount);//设置描述
        vodInfo.setCateId(uploadCount);//设置分类id
        vodInfo.setIsProcess(true);
        List<String> tags = new ArrayList<String>();
        tags.add("标签" + uploadCount);
        vodInfo.setTags(tags);//设置标签
        if (hasUploadAuth()) {
            vodInfo.setIsShowWaterMark(false); //设置是否显示水印
            vodInfo.setPriority(7);//设置视频优先级
        } else {
            vodInfo.setUserData("自定义数据" + uploadCount);
        }
        return vodInfo;
    }

    /**
     * True only for a non-null auth string with at least one character.
     */
    private boolean hasUploadAuth() {
        return uploadAuth != null && uploadAuth.length()>0;
    }

    public void startRecord(){
        // The result arrives in onActivityResult under REQUEST_RECORD. Crop mode is fixed to FILL
        // here instead of coming from cropMode; quality, codec, resolution and ratio come from the
        // fields set in onCreate.
        AliyunVideoRecorder.startRecordForResult(this, REQUEST_RECORD,
                new AliyunSnapVideoParam.Builder()
                        .setResolutionMode(resolutionMode)//视频分辨率
                        .setRatioMode(ratioMode)//视频比例
                        .setRecordMode(0)//录制模式
                        .setBeautyLevel(80)//美颜等级
                        .setBeautyStatus(true)//是否开启美颜
                        .setCameraType(CameraType.FRONT)//前置摄像头
                        .setFlashType(FlashType.ON)//开启闪光灯
                        .setNeedClip(true)//设置是否需要支持片段录制
                        .setMaxDuration(maxDuration)//设置视频录制最大时长
                        .setMinDuration(2000)//设置视频录制最小时长
                        .setVideoQuality(videoQuality)
                        .setGop(5)//关键帧间隔
                        .setVideoCodec(videoCodec)//视频编码方式
                        .setFrameRate(25)
                        .setCropMode(VideoDisplayMode.FILL)
                        .setSortMode(0)
                        .build());
    }
    public void startCrop(){
        // Opens the cropper with no recording ability. Its result arrives under REQUEST_CROP and
        // uses the same quality, codec, resolution and ratio as the recorder.
        AliyunVideoCropActivity.startCropForResult(this, REQUEST_CROP,
                new AliyunSnapVideoParam.Builder()
                        .setFrameRate(25)
                        .setGop(5)
                        .setCropMode(cropMode)
                        .setVideoQuality(videoQuality)//视频质量
                        .setResolutionMode(resolutionMode)//分辨率
                        .setRatioMode(ratioMode)
                        .setSortMode(0)
                        .setNeedRecord(false)//在裁剪页面是否需要录制能力
                        .setCropUseGPU(false)
                        .setVideoCodec(videoCodec)
                        .build());
    }
    public void createUploadVideo(){
        // Requests an upload slot from the server. The request runs alongside the recorder or
        // cropper, so the credentials may not be set yet when an upload starts.
        String url= "https://vod.example/d/aliyun/vod/createuploadvideo?title=TEST&name=test.mp4";
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        uploadFailed();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody responseBody = response.body();
                        if (!response.isSuccessful()) {
                            responseBody.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                        } else {
                            Headers responseHeaders = response.headers();
                            // Prints every response header to stdout; this has no effect on how
                            // the body is parsed afterwards.
                            for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                                System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                            }
                            try {

                                JSONObject dataJson=new JSONObject(responseBody.string());

                                JSONObject result=dataJson.optJSONObject("data");
                                // A missing data object leaves the credentials unset and does not
                                // call uploadFailed.
                                if(result!=null){
                                    uploadAddress=result.optString("UploadAddress");
                                    uploadAuth=result.optString("UploadAuth");
                                    videoId= result.optString("VideoId");
                                    Log.e(tag,"uploadAddress="+uploadAddress);
                                    Log.e(tag,"uploadAuth received");
                                    Log.e(tag,"VideoId="+result.optString("VideoId"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Malformed JSON reports failure to the listener and closes this
                                // page.
                                uploadFailed();
                            }
                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path;
        Message message;
        // result_type 4001 sends crop_path straight to upload, while 4002 sends the recorded
        // output_path through the cropper first. Any other type, or a result code other than OK or
        // cancel, leaves the page open with nothing queued.
        if(requestCode == REQUEST_RECORD){
            if (resultCode == RESULT_OK && data != null) {
                int resultType = data.getIntExtra("result_type",0);
                switch (resultType){
                    case 4001:
                        path = data.getStringExtra("crop_path");
                        message = new Message();
                        message.what = 1;
                        message.obj = path;
                        handler.sendMessage(message);
                        break;
                    case 4002:
                        //跳转到裁剪页面，实现录制后裁剪功能
                        path=data.getStringExtra("output_path");
                        Intent intent=new Intent(AVideoActivity.this, AliyunVideoCropActivity.class);
                        intent.putExtra("video_path",path);
                        intent.putExtra("video_resolution", resolutionMode);
                        intent.putExtra("crop_mode", cropMode);
                        intent.putExtra("video_quality", videoQuality);
                        intent.putExtra("video_ratio", ratioMode);
                        intent.putExtra("action", 0);
                        intent.putExtra("video_codec", videoCodec);
                        // start() never sets crop_use_gpu, so this is false unless the launching
                        // intent carries that extra.
                        intent.putExtra("crop_use_gpu", getIntent().getBooleanExtra("crop_use_gpu", false));
                        // The cropped file comes back under REQUEST_RECORD_AND_CROP.
                        startActivityForResult(intent, REQUEST_RECORD_AND_CROP);
                        break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling closes this page without calling the listener.
                Toast.makeText(this, "取消录制", Toast.LENGTH_SHORT).show();
                finish();
            }
        }else if(requestCode == REQUEST_CROP){
            //裁剪完成后回调
            if (resultCode == RESULT_OK && data != null) {
                int resultType = data.getIntExtra("result_type",0);
                switch (resultType){
                    case 4001:
                        path = data.getStringExtra("crop_path");
                        message = new Message();
                        message.what = 1;
                        message.obj = path;
                        handler.sendMessage(message);
                        break;
                    // Unlike the recorder branch, 4002 here uploads output_path directly.
                    case 4002:
                        message = new Message();
                        message.what = 1;
                        message.obj = data.getStringExtra("output_path");
                        handler.sendMessage(message);
                        break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,"取消",Toast.LENGTH_SHORT).show();
                finish();
            }
        }else if(requestCode == REQUEST_RECORD_AND_CROP) {
            //录制完成并裁剪返回的结果
            if (data!=null&&data.getExtras()!=null) {

                message = new Message();
                message.what = 1;
                message.obj = data.getStringExtra("crop_path");
                handler.sendMessage(message);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_aliyun_boss);
        videoQuality=VideoQuality.HD;//视频质量
        resolutionMode=3;
        // start() always puts both keys, so recordType stays non-null when the activity is
        // launched through it.
        if(getIntent().getExtras()!=null){
            recordType=getIntent().getStringExtra("type");
            maxDuration=getIntent().getExtras().getInt("duration");
        }
        httpClient = new OkHttpClient.Builder()
                .build();
        try {
            // This only enqueues the request, so the catch sees only exceptions thrown while
            // building or enqueueing it, never the server's answer.
            createUploadVideo();
        }catch (Exception e){
            e.printStackTrace();
        }
            /**
             * 进到Activity就要获取所需的各种权限
             */
        if (!PermissionUtils.hasAllPermissions(this, PERMISSIONS)) {
            // The recorder or cropper below opens without waiting for the permission answer.
            PermissionUtils.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSION);
        }
        /**
         * 1. 视频上传模块初始化
         */

        final VODUploadClient uploader = new VODUploadClientImpl(getApplicationContext());
        // uploader is final so that the anonymous callback can call setUploadAuthAndAddress on it.
        uploader.setRegion(region);
        uploader.setRecordUploadProgressEnabled(recordUploadProgress); // To set whether to record upload progress info.
        /**
         * 2. 创建上传回调
         */
        VODUploadCallback callback = new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo info) {
                // Posted to the handler so that the toast and fetchPlayInfo run on the main
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AVideoActivity.this,"上传成功",Toast.LENGTH_SHORT).show();
                        fetchPlayInfo();
                    }
                });

                Log.e(tag, "onsucceed ----上传成功--------------" + info.getFilePath());
            }


            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                Log.e(tag, "onfailed ------------------ " + info.getFilePath() + " " + code + " " + message);
                // Any upload failure ends the page with a null result.
                uploadFailed();
            }

            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                Log.e(tag, "onProgress ------------------ " + info.getFilePath() + " " + uploadedSize + " " + totalSize);
            }

            @Override
            public void onUploadTokenExpired() {
                Log.e(tag, "onExpired ------------- ");
                // token过期：检查是否已有上传凭证
                hasUploadAuth();
            }

            @Override
            public void onUploadRetry(String code, String message) {
                Log.e(tag, "onUploadRetry ------------- ");
            }

            @Override
            public void onUploadRetryResume() {
                Log.e(tag, "onUploadRetryResume ------------- ");
            }

            @Override
            public void onUploadStarted(UploadFileInfo uploadFileInfo){
                Log.e(tag, "onUploadStarted ------------- ");
                //有上传凭证时设置上传凭证和上传地址
                if (hasUploadAuth()) {
                    // Credentials are applied to each file when its upload starts. If
                    // createUploadVideo has not answered by then, the file starts without them.
                    uploader.setUploadAuthAndAddress(uploadFileInfo, uploadAuth, uploadAddress);
                }
                Log.e(tag, "file path:" + uploadFileInfo.getFilePath() + ", endpoint: " + uploadFileInfo.getEndpoint() + ", bucket:" + uploadFileInfo.getBucket()
                        + ", object:" + uploadFileInfo.getObject() + ", status:" + uploadFileInfo.getStatus());
            }
        };
        /**
         * 3. 初始化上传
         */
        uploader.init(callback);
        // 设置分片大小
        uploader.setPartSize(1024 * 1024L);
        // 设置模版组id
        uploader.setTemplateGroupId("boss");
        // 设置存储地址
        uploader.setStorageLocation("boss");

        // Created on the main thread in onCreate, so path messages are handled there.
        // onActivityResult can only run after onCreate, so the handler exists before any what=1
        // message arrives.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 1  && msg.obj != null) {
                    String filePath =  (String) msg.obj;
                    if(filePath!=null){
                        //启动上传:文件路径和视频信息
                        uploader.addFile(filePath, buildVodInfo());
                        // Incremented after buildVodInfo has read it, so the next file gets the
                        // next suffix.
                        uploadCount++;
                        uploader.start();
                    }
                }
            }
        };

        if(recordType.equals("camera")){
            startRecord();
        }else{
            startCrop();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending path messages and any posted success runnable, so no new upload or
        // play-info request starts from them after the page is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
