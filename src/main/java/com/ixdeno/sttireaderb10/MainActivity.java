/*
 * Runs a camera-based sticker reader: it gets the permissions it needs, then sets up the camera
 * preview, a working folder, a local database, a shutter sound and, when online, a server version
 * check followed by upload of stored records. onCameraFrame lets through at most one frame per
 * recogCycle, copies it into a shared NV21 buffer under the activity lock and signals workHandler.
 * onRecognize converts, rotates and crops that buffer, hands it to the native recognize method,
 * and accepts a result only after two consecutive valid reads agree within DOUBLE_ALLOW_RANGE. An
 * accepted result is shown until the user registers it (AsyncReq when online, DBHelper when
 * offline) or cancels. The recognition flags, the candidate pair, recogInfo and the frame Mats are
 * shared between these paths and are read and written inside synchronized(this) blocks.
 */
package com.ixdeno.sttireaderb10;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends AppCompatActivityExt
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    static {
        // Runs once when the class loads, so the native library behind recognize is present before
        // any frame is processed.
        System.loadLibrary("native-lib");
    }

    private static final String TAG = DataHome.TAG;

    // 디버깅용 <begin>
    private final boolean DOUBLE_RECOGNIZING = true; // 두번 연속 인식 안정성 체크
    /**
     * Largest absolute dRate difference for which two consecutive valid reads count as the same
     * result; e.g. 0.512 then 0.518 differ by 0.006 and are accepted, while 0.512 then 0.522
     * differ by 0.010 and are not.
     */
    private final double  DOUBLE_ALLOW_RANGE = 0.008; // 두번 인식오차 허용범위(클수록 쉽게 일치)
    private final boolean DRAW_BOUNDARY      = false;
    private final boolean ONLY_IMAGE_COLLECT = false; // 영상 수집 모드
    private int IMAGE_COLLECT_INDEX  = 0;
    private final boolean SAVE_ORIGINAL_IMAGE= false;
    private final boolean TEST_MODE          = false;
    // 디버깅용 <end>

    private static final int CAMERA_FACING = 0;
    /**
     * Matched in onRequestPermissionsResult; results that come back with any other code are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    /**
     * The order matters: onCreate and onRequestPermissionsResult check the rationale for indexes 0
     * to 4, and the number of grant results is compared with this array's length.
     */
    String[] REQUIRED_PERMISSIONS
            = new String[] { Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS }; // 해당 앱 실행에 요구되는 권한들

    private SurfaceView surfaceView; // 카메라 프리뷰가 입혀질 Surface(SurfaceHolder)를 가지고 있는 컨테이너
    private CameraPreview mCameraPreview = null; // 실제 정보 표시를 수행할 커스텀 클래스

    /**
     * Time of the last back press that showed the toast; a second press within 2000 ms of it
     * closes the activity.
     */
    private long backKeyPressedTime = 0;
    private LinearLayout layoutResult = null;
    private Button recogList = null;
    private Button stkTypeConf = null;
    private Button srvConf = null;
    private Button register  = null;
    private Button cancel = null;
    private TextView txtTime = null;
    private ImageView ivImage = null;
    private ImageView ivNote = null;
    private ImageView ivFlash = null;
    private EditText edtMemo = null;

    private File rootDir = null;
    private String imageTempPath = null;
    private String imageTempPath2= null;
    private String logFilePath   = null;

    /**
     * mFrameTemp holds the raw NV21 bytes, mFrameBGRTemp their colour conversion and mRotationBuf
     * a square buffer for rotating them; all are allocated on first use, reused for every frame
     * and released in onDestroy.
     */
    private Mat mFrameTemp, mFrameBGRTemp, mRotationBuf;
    /**
     * Portrait copy of the rotated frame; the recognition region rectROI is cut from it.
     */
    private Mat mFrameSrc;
    /**
     * Time the last frame was let through; frames arriving sooner than recogCycle after it are
     * dropped.
     */
    private long lastFrameIn = 0;
	/**
	 * Set when a frame is copied into mFrameTemp and cleared at the end of onRecognize; while it
	 * is set, new frames are not copied, so the buffer is not overwritten during processing.
	 */
	private boolean isRecognizing = false;
    /**
     * False while the activity is paused or an accepted result waits for the user; onRecognize
     * then does no image work.
     */
    private boolean recogEnable = false;
	/**
	 * Minimum gap in milliseconds between processed frames.
	 */
	private final long recogCycle = 700;
    /**
     * Sliding pair of valid reads: index 0 is the older, index 1 the newest.
     */
    private StickerRecogInfo[] recogInfoCandi = new StickerRecogInfo[] { null, null };
    private StickerRecogInfo recogInfo = null; // 서버에 등록할 단하나의 결과

    // 스티커 영역 인식 관련
    private Rect rectROI = new Rect(); // 카메라로부터 들어오는 Mat 에서 InnerBox를 찾는 영역
    private Rect rectSticker = new Rect();
    private Rect rectActive = new Rect(); // InnerBox의 red dot
    private Rect rectChange = new Rect(); // InnerBox의 red가 blue로 변경된 현재 위치

    private String appDownloadURL = null; // 버전 체크결과 다운로드할 URL 저장
    /**
     * Sampled once in onPermissionsOK; it decides whether register uploads or saves locally.
     */
    private boolean isNetworkEnabled = false;

    private DBHelper dbHelper = null;
    /**
     * Records loaded from the local database; the head is the one currently being uploaded.
     */
    private List<StickerRecogInfo> localList = null;

    private MediaPlayer mediaPlayer = null;
    private boolean flashOn = false;

    /**
     * matNote and mCacheBitmap are created with the first processed frame and sized to its
     * portrait region; drawInfoOK records that the conversion between them has succeeded once.
     */
    private Mat matNote = null;
    private Bitmap mCacheBitmap = null;
    private boolean drawInfoOK = false;

    /**
     * Created in onCreate and paused and resumed with the activity; onCameraFrame asks it to
     * recognize, and cancel and upload results are routed through it.
     */
    private WorkHandler workHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 전체화면 설정 (상단 상태바 삭제)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 화면 꺼짐 방지
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_main);// 화면 로딩 및 프리뷰 설정
        DataHome.initData(getApplicationContext());

        // 선언되어 있는 View 찾기
        layoutResult = (LinearLayout)findViewById(R.id.layoutResult);
        txtTime = (TextView)findViewById(R.id.txtTime);
        ivImage = (ImageView)findViewById(R.id.ivImage);
        ivNote  = (ImageView)findViewById(R.id.ivNote) ;
        edtMemo = (EditText)findViewById(R.id.edtMemo);
        surfaceView = (SurfaceView)findViewById(R.id.camera_preview_main);
        // Stays hidden here; it is passed to CameraPreview in onPermissionsOK.
        surfaceView.setVisibility(View.GONE);

        // Created before any permission check because onResume and onPause call it even when
        // permissions are still pending.
        workHandler = new WorkHandler(this);

        // Without a camera the only choice left is a dialog whose button closes the activity.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int cameraPermission    = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int externalReadPerm    = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int externalWritePerm   = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int state               = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int smsPerm             = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);

            // If even one of the five permissions is missing, all five are requested together; if
            // none is missing, setup continues at once.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED
                    || externalReadPerm != PackageManager.PERMISSION_GRANTED
                    || externalWritePerm != PackageManager.PERMISSION_GRANTED
                    || state != PackageManager.PERMISSION_GRANTED
                    || smsPerm != PackageManager.PERMISSION_GRANTED) {
                // When any permission may show a rationale, the explanation dialog is shown first
                // and the request is made from its button; otherwise the request is made straight
                // away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[0])
                     || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[1])
                     || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[2])
                     || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[3])
                     || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[4])) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
                    alertBuilder.setTitle(R.string.activity_main_string_1);
                    alertBuilder.setMessage(R.string.activity_main_string_2);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(R.string.activity_main_string_3, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The answer comes back through onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(MainActivity.this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
                        }
                    });
                    Util.alertDialogShow(alertBuilder);
                } else {
                    ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
                }
            } else {
                onPermissionsOK();
            }
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
            alertBuilder.setTitle(R.string.activity_main_string_4);
            alertBuilder.setMessage(R.string.activity_main_string_5);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(R.string.activity_main_string_6, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            Util.alertDialogShow(alertBuilder);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (permsRequestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // A result array of a different length, such as the empty one Android returns when
                // the request is interrupted, ends handling without any dialog.
                if (grantResults.length != REQUIRED_PERMISSIONS.length) {
                    break;
                }
                // Setup continues only if every one of the five results is a grant.
                boolean isAllGranted = true;
                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    onPermissionsOK();
                } else {
                    // Either dialog closes the activity; which one appears depends on whether any
                    // permission can still show a rationale or all were denied permanently.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[1])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[2])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[3])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[4])) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
                        alertBuilder.setTitle(R.string.activity_main_string_7);
                        alertBuilder.setMessage(R.string.activity_main_string_8);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(R.string.activity_main_string_9, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        Util.alertDialogShow(alertBuilder);
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
                        alertBuilder.setTitle(R.string.activity_main_string_10);
                        alertBuilder.setMessage(R.string.activity_main_string_11);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(R.string.activity_main_string_12, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        Util.alertDialogShow(alertBuilder);
                    }
                }
                break;
            default:
                break;
        }
    }


    void onPermissionsOK() {
        // Must come before the offline branch below, which hides recogList, a view that this call
        // looks up.
        setButtonListener();

        // Its mFrameWidth and mFrameHeight are read later to size the frame buffers and the cached
        // bitmap.
        mCameraPreview = new CameraPreview(MainActivity.this, MainActivity.this, CAMERA_FACING, surfaceView);
        // 현재 휴대폰으로부터 전화번호 얻기 => 한국 국가코드를 0으로 변경하기 위해 "+82" => "0"으로 변경
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // May give null; the replace below runs only when a number is returned, and a null number
        // is stored as is.
        DataHome.phoneNo = telephonyManager.getLine1Number();
        if (null != DataHome.phoneNo) {
            DataHome.phoneNo = DataHome.phoneNo.replace("+82", "0");
        }

        // File Write/Load
        File SDCardPath = Environment.getExternalStorageDirectory();
        // Working folder on external storage, created only when it does not exist yet.
        rootDir = new File(SDCardPath, "stti");
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        // Fixed path that each valid read writes over; only the most recent recognition image is
        // kept there.
        File file = new File(rootDir, "sticker.jpg");
        imageTempPath = file.getAbsolutePath();
        // Named by whole seconds since the epoch; e.g. 1700000000123 ms gives stti_1700000000.txt.
        file = new File(rootDir, "stti_" + System.currentTimeMillis()/1000 + ".txt");
        logFilePath = file.getAbsolutePath();

        // 네트워크 연결 여부 확인
        isNetworkEnabled = isNetworkEnabled();

        // 로컬 DB 생성
        dbHelper = new DBHelper(this);

        // 카메라 촬영음 준비
        mediaPlayer = new MediaPlayer();
        // The sound is prepared once here so that mediaPlayer.start() in onRecognize can play it
        // at once; any failure is printed and setup goes on.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(10.0f, 10.0f);
        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.camera_click);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // Online, the version check runs first and uploading stored records follows from
        // onAppVersionReceive; offline, the history button is hidden and only a notice is shown,
        // so stored records are not uploaded.
        if (isNetworkEnabled) {
            doAsyncTask(this, getString(R.string.activity_main_string_13), getString(R.string.activity_main_string_14), new AsyncReq(AsyncReq.VERSION_GET, null));
        } else {
            recogList.setVisibility(View.INVISIBLE);

            // 오류 메시지 : 네트워크 접속 불가
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
            alertBuilder.setTitle(R.string.activity_main_string_15);
            alertBuilder.setMessage(R.string.activity_main_string_16);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(R.string.activity_main_string_17, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            Util.alertDialogShow(alertBuilder);
        }
    }

    /**
     * Reached when the server version is not newer or the user declines the update.
     */
    private void onVersionTestEnd() {
        uploadLocalData();
    }

    /* Activity Overrided Methods */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "MainActivity, onPause");
        // recogEnable is cleared under the lock, so an onRecognize call that has not yet entered
        // its lock does no work.
        workHandler.pause();
        synchronized (this) {
            recogEnable = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MainActivity, onResume");
        workHandler.resume();
        synchronized (this) {
            // Clears the candidate pair and the accepted result, so after a resume two new reads
            // that agree are needed again.
            recogEnable = true;
            recogInfo = null;
            recogInfoCandi[0] = recogInfoCandi[1] = null;
            rectSticker.height = rectSticker.width = rectSticker.y = rectSticker.x = 0;
            rectActive.height  = rectActive.width  = rectActive.y  = rectActive.x  = 0;
            rectChange.height  = rectChange.width  = rectChange.y  = rectChange.x  = 0;
        }
        setStickerImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "MainActivity, onDestroy");
        // 다른 쓰레드가 종료될 시간을 벌기위해 SLEEP 처리
        try {
            // Waits 200 ms before the native buffers below are released.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // OpenCV Mats hold native memory that must be released explicitly; each field is also set
        // to null so a second release is never attempted.
        if(mFrameTemp != null) {
            mFrameTemp.release();
            mFrameTemp = null;
        }
        if(mFrameBGRTemp != null) {
            mFrameBGRTemp.release();
            mFrameBGRTemp = null;
        }
        if(mRotationBuf != null) {
            mRotationBuf.release();
            mRotationBuf = null;
        }
        if(mFrameSrc != null) {
            mFrameSrc.release();
            mFrameSrc = null;
        }
        if(matNote != null) {
            matNote.release();
            matNote = null;
        }
        if(mCacheBitmap != null) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press, or a press more than 2000 ms after the recorded one, records the time
        // and shows a toast; e.g. a press at t+1500 after one at t closes the activity, while one
        // at t+2500 shows the toast again.
        if(System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(MainActivity.this, R.string.activity_main_string_18, Toast.LENGTH_SHORT).show();
            return;
        }

        if(System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            finish();
        }
    }

    /**
     * Sets an image only for sticker type 0; for any other type the view keeps whatever it shows.
     */
    protected void setStickerImage() {
        ImageView stkImage = (ImageView)findViewById(R.id.stkImage);
        if(DataHome.stickerType == 0) {
            stkImage.setImageResource(R.drawable.b10);
        }
    }

    public void onCameraFrame(byte[] data, Camera camera) {
        // E.g. at 30 frames per second (about 33 ms apart) roughly one frame in 21 gets past this
        // check.
        if(System.currentTimeMillis() - lastFrameIn < recogCycle) return;
        lastFrameIn = System.currentTimeMillis();

        // 영상 해석
        boolean isDoRecognize = false;
        // The same lock as onRecognize, so a frame is copied only when the previous one has been
        // fully processed.
        synchronized (this) {
            if(!isRecognizing) {
                isDoRecognize = true;
                isRecognizing = true;
                if(mFrameTemp == null) {
                    // NV21 holds a full-height Y plane followed by a half-height interleaved VU
                    // plane; e.g. a 1280x720 preview gives 720 + 360 = 1080 rows of 1280
                    // single-byte columns.
                    mFrameTemp = new Mat(mCameraPreview.mFrameHeight + (mCameraPreview.mFrameHeight / 2), mCameraPreview.mFrameWidth, CvType.CV_8UC1);
                    mFrameBGRTemp = new Mat();
                }
                // The camera's byte array is copied into the Mat, so the camera may reuse its
                // array once this returns.
                mFrameTemp.put(0, 0, data); // 버퍼 넣기
            }
        }
        if(isDoRecognize) {
            // Signalled outside the lock, so the handler can take the lock in onRecognize without
            // waiting on this thread.
            workHandler.recognize();
        }
    }

    public void onRecognize() {
        long t = 0;
        long nt = 0;
        // Stays -1 when the pipeline is skipped; it is then used only in the log line.
        int result = -1;
        boolean isFinal = false;
        synchronized (this) {
            // When skipped, isRecognizing is still cleared below, so the next frame can be taken.
            if (isRecognizing && recogEnable) {
                // 시간 측정
                t = System.currentTimeMillis();

                // NV21 -> BGR 변환
                Imgproc.cvtColor(mFrameTemp, mFrameBGRTemp, Imgproc.COLOR_YUV2BGR_NV21, 4);

                // 사진 회전
                int maxSize = (mFrameBGRTemp.rows() > mFrameBGRTemp.cols()) ? mFrameBGRTemp.rows() : mFrameBGRTemp.cols();
                if(mRotationBuf == null) {
                    mRotationBuf = new Mat(maxSize, maxSize, mFrameBGRTemp.type());
                }
                Mat rotateMat = Imgproc.getRotationMatrix2D( new Point(maxSize / 2, maxSize / 2), 270, 1.0);
                Imgproc.warpAffine(mFrameBGRTemp, mRotationBuf, rotateMat, mRotationBuf.size());
                rotateMat.release();
                // Cuts the portrait image out of the square buffer; e.g. for 720 rows by 1280
                // columns, maxSize is 1280 and the crop starts at x 560 with width 720 and height
                // 1280.
                Mat matROI = mRotationBuf.submat(new Rect(maxSize - mFrameBGRTemp.rows(), 0, mFrameBGRTemp.rows(), mFrameBGRTemp.cols()));

                if(mFrameSrc == null) {
                    mFrameSrc = new Mat(matROI.rows(), matROI.cols(), matROI.type());
                    matNote = new Mat(matROI.rows(), matROI.cols(), matROI.type());
                    // Width and height are swapped from the preview size to match the portrait
                    // crop.
                    mCacheBitmap = Bitmap.createBitmap(mCameraPreview.mFrameHeight, mCameraPreview.mFrameWidth, Bitmap.Config.ARGB_8888);
                }
                // Copied so that mRotationBuf can be overwritten by the next frame while mFrameSrc
                // keeps this one.
                matROI.copyTo(mFrameSrc);
                matROI.release();
                Mat dst = new Mat();

                // Computed once from the first frame: 5 percent margins left and right, starting
                // 20 percent down and 65 percent of the height tall; e.g. 720 by 1280 gives x 36,
                // width 648, y 256, height 832.
                if(rectROI.empty()) {
                    int cols = mFrameSrc.cols();
                    int rows = mFrameSrc.rows();
                    rectROI.x      = (int)(cols * 0.05);
                    rectROI.y      = (int)(rows * 0.2);
                    rectROI.width  = cols - rectROI.x * 2;
                    rectROI.height = rows - (int)(rows * 0.35);
                }
                Mat dashboardMat = mFrameSrc.submat(rectROI);
                // Passes the inner box size for the current sticker type, the search region, mode
                // 0, the output Mat and the two rectangles; a negative return is a status code,
                // any other is the ratio mapped to an exposure time below.
                double dRate = recognize(DataHome.stkInnerBoxSize[DataHome.stickerType][0],
                        DataHome.stkInnerBoxSize[DataHome.stickerType][1],
                        dashboardMat.getNativeObjAddr(), 0, dst.getNativeObjAddr(), rectActive, rectChange);
                dashboardMat.release();

                if(dRate < 0) { // 결과 코드 값
                    // The status code passes through as result; e.g. -2.0 becomes -2 and the read
                    // is not counted.
                    result = (int)dRate;
                } else {
                    result = DataHome.getExposureTime(dRate);
                }
                Log.d(TAG, "onRecognize, exposureTime: " + result + ", dResult: " + dRate);
                nt = System.currentTimeMillis();

                // result 가 양수일 때만 유효
                if(result >= 0) {
                    Calendar calendar = Calendar.getInstance();
                    StickerRecogInfo info = new StickerRecogInfo();
                    // Calendar months start at 0, hence the +1; the six fields are passed to
                    // Util.fillZero with widths 4, 2, 2, 2, 2 and 2 and joined from year to
                    // second.
                    info.regDate  = Util.fillZero(Integer.toString(calendar.get(Calendar.YEAR),  10), 4, true)
                            + Util.fillZero(Integer.toString(calendar.get(Calendar.MONTH) + 1, 10), 2, true)
                            + Util.fillZero(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH), 10), 2, true)
                            + Util.fillZero(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY), 10), 2, true)
                            + Util.fillZero(Integer.toString(calendar.get(Calendar.MINUTE), 10), 2, true)
                            + Util.fillZero(Integer.toString(calendar.get(Calendar.SECOND), 10), 2, true);
                    info.phoneNo = DataHome.phoneNo;
                    info.stickerCode = DataHome.getStickerCode();
                    info.stickerMaxTime = DataHome.getMaxTime();
                    info.exposureTime = result;
                    info.dRate = dRate;
                    // The output image goes through the temp file and is stored in the record as a
                    // string, which is what registration sends and the result view decodes.
                    Imgcodecs.imwrite(imageTempPath, dst); // 인식이미지 로컬화
                    dst.release();
                    info.imgString = Util.image2String(imageTempPath);
                    // 동일결과 2번 체크 로직
                    recogInfoCandi[0] = recogInfoCandi[1];
                    recogInfoCandi[1] = info;
                    boolean isAccuracy = false;
                    if (recogInfoCandi[0] != null) {
                        double dTemp = Math.abs(recogInfoCandi[1].dRate - recogInfoCandi[0].dRate);
                        if (dTemp <= DOUBLE_ALLOW_RANGE) {
                            isAccuracy = true;
                        }
                    }
                    if(isAccuracy) {
                        // Stops further reads until onRecogRetry or onResume re-enables them.
                        recogEnable = false;
                        isFinal = true;
                        recogInfo = info;
                    }
                } else {
                    dst.release();
                }
            }
            isRecognizing = false;
        }

        // View updates happen after the lock is released, using the result and image stored by the
        // accepted read.
        if(isFinal) {
            mediaPlayer.start();
            txtTime.setText(Util.formatExposureTime(DataHome.getMaxTime(), result));
            edtMemo.setText("");
            Bitmap bmp = Util.string2Bitmap(recogInfo.imgString);
            ivImage.setImageBitmap(bmp);
            ivNote.setVisibility(View.INVISIBLE);
            layoutResult.setVisibility(View.VISIBLE);
        }
        // Tried on each processed frame until the first conversion succeeds.
        if(!drawInfoOK) {
            drawInfo();
        }

        // Both times stay 0 when the pipeline was skipped, so the log then shows an elapsed time
        // of 0.
        long lElapsed = nt - t;
        Log.d(TAG, "onRecognize, exposureTime: " + result + ", elapsed: " + lElapsed);
    }

    /**
     * recogInfo is left as it is; it is replaced only by the next accepted read or cleared in
     * onResume.
     */
    public void onRecogRetry() {
        recogInfoCandi[0] = recogInfoCandi[1] = null; // a new result takes two new reads
        recogEnable = true;
    }

    /**
     * Implemented in native-lib, loaded in the static block.
     */
    public native double recognize(int boxWidth, int boxHeight, long nativeObjMatIn1, int mode,
            long nativeObjMatOut, Rect active, Rect blueChange);

    /**
     * True only when there is an active network that reports itself connected.
     */
    protected boolean isNetworkEnabled() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    protected void setButtonListener() {
        recogList = (Button)findViewById(R.id.recogList);
        stkTypeConf = (Button)findViewById(R.id.stkTypeConf);
        srvConf     = (Button)findViewById(R.id.srvConf);
        register    = (Button)findViewById(R.id.register);
        cancel      = (Button)findViewById(R.id.cancel);
        ivFlash     = (ImageView)findViewById(R.id.ivFlash);

        recogList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), RecogHistoryActivity.class);
                startActivity(intent);
            }
        });

        stkTypeConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), StickerConfActivity.class);
                startActivity(intent);
            }
        });

        srvConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ServerConfActivity.class);
                startActivity(intent);
            }
        });

        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera flash and the switch icon are toggled together, so the icon follows
                // flashOn.
                flashOn = !flashOn;
                mCameraPreview.flash(flashOn);
                ivFlash.setImageResource(flashOn ? R.drawable.switch_on : R.drawable.switch_off);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StickerRecogInfo info;
                // Read under the lock because onRecognize writes recogInfo inside its own lock.
                synchronized (MainActivity.this) {
                    info = recogInfo;
                }
                // Without an accepted result the click does nothing.
                if(info != null) {
                    info.memo = edtMemo.getText().toString().trim();
                    // onAsyncTaskEnd treats a record whose recogIdx is null as a live
                    // registration; records from the local database are expected to carry one.
                    if(isNetworkEnabled) {
                        doAsyncTask(MainActivity.this, getString(R.string.activity_main_string_19), getString(R.string.activity_main_string_20), new AsyncReq(AsyncReq.DATA_REGISTER, info));
                    } else {
                        // Offline records are kept in the local database and uploaded on a later
                        // online start; the dialog's button hides the result and restarts
                        // recognition.
                        boolean ok = dbHelper.add(info);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this, R.style.alertDialogTheme);
                        alertBuilder.setTitle(R.string.activity_main_string_21);
                        alertBuilder.setMessage(ok ? R.string.activity_main_string_22 : R.string.activity_main_string_23);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(R.string.activity_main_string_24, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                layoutResult.setVisibility(View.INVISIBLE);
                                ivNote.setVisibility(View.VISIBLE);
                                onRecogRetry();
                            }
                        });
                        Util.alertDialogShow(alertBuilder);
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutResult.setVisibility(View.INVISIBLE);
                ivNote.setVisibility(View.VISIBLE);
                // Unlike register, the restart is routed through workHandler.
                workHandler.recognizeRetry();
            }
        });
    }

    /**
     * Carries one server request: worktype selects version check or registration, onAsyncTaskDo
     * makes the call and reports success, and onAsyncTaskEnd acts on it; mReqErrString is shared
     * with the base class and carries the server's error message.
     */
    public class AsyncReq implements AppCompatActivityExt.XASyncTaskInterface {

        public static final int DATA_REGISTER = 0;
        public static final int VERSION_GET = 1;

        private int worktype = -1;
        private StickerRecogInfo info = null;
        private JsonResponseData resData = null;

        public AsyncReq(int workType, StickerRecogInfo info) {
            this.worktype = workType;
            this.info   = info;
        }

        @Override
        public boolean onAsyncTaskDo() {
            // Cleared so that a message from an earlier request is not shown for this one.
            mReqErrString = null;
            String sResponse = null;
            // Any worktype other than VERSION_GET sends the record in info, so info must be
            // non-null for DATA_REGISTER.
            if(worktype != VERSION_GET) {
                sResponse = XHttpRequester.registerRecogData(info.stickerCode, info.regDate, info.phoneNo, info.exposureTime
                        , info.stickerMaxTime, info.imgString, info.memo);
            } else {
                // The version sent here is the same number that onAppVersionReceive compares
                // against the server's answer.
                sResponse = XHttpRequester.getAppVersion(17); // 현재 앱 버전
            }
            if(sResponse != null) {
                resData = XHttpRequester.getJsonToData(sResponse);
                if(resData != null) {
                    // A result of "0" means success; any other number keeps the server message for
                    // the error dialog, and a non-numeric result throws NumberFormatException from
                    // this call.
                    if (Integer.parseInt(resData.result, 10) == 0) {
                        // 성공!
                        return true;
                    } else {
                        mReqErrString = resData.message;
                    }
                }
            }
            // A missing or unparsable response returns false with mReqErrString still null, so the
            // generic message is shown.
            return false;
        }
        @Override
        public void onAsyncTaskEnd(boolean ok) {
            if (ok) {
                if(worktype != VERSION_GET) {
                    if(info.recogIdx == null) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this, R.style.alertDialogTheme);
                        alertBuilder.setTitle(R.string.activity_main_string_38);
                        alertBuilder.setMessage(R.string.activity_main_string_39);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(R.string.activity_main_string_40, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                layoutResult.setVisibility(View.INVISIBLE);
                                ivNote.setVisibility(View.VISIBLE);
                                onRecogRetry();
                            }
                        });
                        Util.alertDialogShow(alertBuilder);
                    } else {
                        // A stored record was uploaded; the handler is told so it can continue
                        // with the next record in localList.
                        workHandler.uploadLocalDataNext();
                    }
                } else {
                    // 버전 체크 결과
                    onAppVersionReceive(resData.data);
                }
            } else {
                // 오류메세지 출력!
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this, R.style.alertDialogTheme);
                // On failure during local uploads, nothing calls uploadLocalDataNext again, so the
                // remaining records stay in the database for a later start.
                alertBuilder.setTitle(R.string.activity_main_string_41);
                alertBuilder.setMessage(((mReqErrString == null) ? getString(R.string.activity_main_string_42) : mReqErrString));
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton(R.string.activity_main_string_43, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Util.alertDialogShow(alertBuilder);
            }
        }
    }

    private void writeLog(String str) {
        try {
            // Opened without append mode, so the file holds only the string from the latest call.
            FileOutputStream fo = new FileOutputStream(new File(logFilePath));
            fo.write(str.getBytes());
            fo.flush();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawInfo() {
        try {
            // Both objects come from the first processed frame with matching sizes; if conversion
            // throws, the sizes are logged and drawInfoOK stays false so the next frame tries
            // again.
            Utils.matToBitmap(matNote, mCacheBitmap);
            ivNote.setImageBitmap(mCacheBitmap);
            drawInfoOK = true;
        } catch (Exception e) {
            Log.e(TAG, "Mat type: " + matNote);
            Log.e(TAG, "Bitmap type: " + mCacheBitmap.getWidth() + "*" + mCacheBitmap.getHeight());
            Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
        }
    }

    private void clearInfo() {
        if (null != mCacheBitmap) {
            mCacheBitmap.recycle();
        }
        // A blank bitmap of the portrait size replaces the recycled one, and the view is pointed
        // at it so it no longer shows the old one.
        mCacheBitmap = Bitmap.createBitmap(mCameraPreview.mFrameHeight, mCameraPreview.mFrameWidth, Bitmap.Config.ARGB_8888);
        ivNote.setImageBitmap(mCacheBitmap);
    }

    private void updateApp() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    //막대바형태
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.activity_main_string_25));
        progressDialog.show();
        // The dialog cannot be cancelled; it is passed to XInstallThread together with
        // appDownloadURL, which onAppVersionReceive stored before offering the update.
        XInstallThread xInstallThread = new XInstallThread(MainActivity.this, "sTTIReaderB10.apk", appDownloadURL, progressDialog);
        xInstallThread.start();
    }

    private void uploadLocalData() {
        // When the list is empty nothing is shown; otherwise the dialog's button starts uploading
        // with the first record.
        localList = dbHelper.selectAll();

        if(localList.size() > 0) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
            alertBuilder.setTitle(R.string.activity_main_string_26);
            alertBuilder.setMessage(R.string.activity_main_string_27);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(R.string.activity_main_string_28, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadLocalDataNext(false);
                }
            });
            Util.alertDialogShow(alertBuilder);
        }
    }

    public void uploadLocalDataNext(boolean comeFromAsync) {
        // 서버 업로드 작업
        if(comeFromAsync) {  // true => 한 업로드 작업 끝나고 오는 경우 그 해당 곳을 하나 지워줌
            // comeFromAsync is true only after a record has been uploaded, so the head removed
            // here is the one just sent; its database row is deleted by recogIdx read as a base-10
            // long.
            StickerRecogInfo info = localList.remove(0);
            dbHelper.remove(Long.parseLong(info.recogIdx, 10));
        }
        // E.g. with three stored records: the start uploads the first; each success removes the
        // head and uploads the next; after the third is removed the list is empty and the
        // completion dialog appears.
        if(localList.size() > 0) { // 한 업로드를 먼저 전송
            StickerRecogInfo info = localList.get(0);
            // Stored records are sent with the phone number read at this start, not the one saved
            // with them.
            info.phoneNo = DataHome.phoneNo; // 현재 전화번호로 설정
            doAsyncTask(this, getString(R.string.activity_main_string_29), getString(R.string.activity_main_string_30), new AsyncReq(AsyncReq.DATA_REGISTER, info));
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
            alertBuilder.setTitle(R.string.activity_main_string_31);
            alertBuilder.setMessage(R.string.activity_main_string_32);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(R.string.activity_main_string_33, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            Util.alertDialogShow(alertBuilder);
        }
    }

    private void onAppVersionReceive(String dataRes) {
        // Null or empty data stops here, so uploadLocalData is not reached in that case; a missing
        // key causes a JSONException, which is only printed.
        if(dataRes != null && dataRes.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(dataRes);
                int version = Integer.parseInt(jsonObject.get("ver").toString());
                appDownloadURL = jsonObject.get("downloadurl").toString();
                // E.g. a server version of 18 offers the update, with a choice to skip it; 17 or
                // lower goes straight to the local upload.
                if(17 < version) { // 현재 앱 버전보다 최신이면
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.alertDialogTheme);
                    alertBuilder.setTitle(R.string.activity_main_string_34);
                    alertBuilder.setMessage(R.string.activity_main_string_35);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setNegativeButton(R.string.activity_main_string_36, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onVersionTestEnd();
                        }
                    });
                    alertBuilder.setPositiveButton(R.string.activity_main_string_37, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateApp();
                        }
                    });
                    Util.alertDialogShow(alertBuilder);
                } else {
                    onVersionTestEnd();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
