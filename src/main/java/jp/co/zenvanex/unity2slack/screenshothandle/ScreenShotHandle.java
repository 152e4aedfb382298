/*
 * Notifies a Unity object whenever the MediaStore image tables change. A lazily created singleton
 * holds the target object name and method name. It also holds two content observers, one for
 * internal and one for external images, running on a dedicated HandlerThread. Unity drives the
 * lifecycle through the static methods: initialize registers, onPause and terminate unregister,
 * and onResume registers again with the stored names. The _isRegisted flag makes repeated register
 * or unregister calls do nothing.
 */
package jp.co.zenvanex.unity2slack.screenshothandle;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

public class ScreenShotHandle {
    private static final String TAG = "ScreenShot";
    
    public static ScreenShotHandle _instance = null;
    /**
     * Read once when the singleton is constructed, so it refers to the activity current at that
     * moment.
     */
    private Context _context = UnityPlayer.currentActivity;

    private String _gameObjectName;
    private String _onComplete;

    private ContentResolver _contentResolver;
    private MediaContentObserver _internalObserver;
    private MediaContentObserver _externalObserver;
    private HandlerThread _handlerThread;
    private boolean _isRegisted = false;

    ScreenShotHandle() {
        
    }

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    public static ScreenShotHandle getInstance()
    {
        if (_instance == null)
        {
            synchronized(ScreenShotHandle.class){
                _instance = new ScreenShotHandle();
            }
        }
        return _instance;
    }

    public static void initialize(String gameObjectName, String onComplete) {
        getInstance().create(gameObjectName, onComplete);
    }

    public static void terminate() {
        getInstance().destroy();
    }
    
    public static void onPause() {
        getInstance().pause();
    }

    public static void onResume() {
        getInstance().resume();
    }

    /**
     * If this is called while already registered, register returns early, so the running observers
     * keep the earlier names until the next pause and resume.
     */
    public void create(String gameObjectName, String onComplete) {
          _gameObjectName = gameObjectName;
          _onComplete = onComplete;
          register();
    }

    public void destroy() {
        unregister();
    }

    public void pause() {
          unregister();
    }

    public void resume() {
           register();
    }


    public void register() {
        if(_isRegisted) {
            return;
        }
        _contentResolver = _context.getContentResolver();
        // Each register starts a new HandlerThread, which unregister quits, and onChange runs on
        // that thread rather than the main thread.
        _handlerThread = new HandlerThread(TAG);
        _handlerThread.start();
        Handler handler = new Handler(_handlerThread.getLooper());
        // Each observer copies the names at this point, so later changes to the fields reach only
        // observers made by a later register.
        _internalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler, _gameObjectName, _onComplete);
        _externalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler, _gameObjectName, _onComplete);
        
        // With notifyForDescendants true, a change to any image row under each table URI triggers
        // onChange.
        _contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, _internalObserver);
        _contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, _externalObserver);
        _isRegisted = true;
    }

    public void unregister() {
        if(!_isRegisted) {
            return;
        }
        if(_contentResolver != null) {
            _contentResolver.unregisterContentObserver(_internalObserver);
            _contentResolver.unregisterContentObserver(_externalObserver);
        }
        // quitSafely lets messages already queued on the thread run, then stops its looper.
        _handlerThread.quitSafely();
        _isRegisted = false;
    }

    /**
     * An inner class, so each observer keeps a reference to the singleton that made it.
     */
    private class MediaContentObserver extends ContentObserver {
        private Uri _uri;
        private String _gameObjectName;
        private String _onComplete;
        
        MediaContentObserver(Uri uri, Handler handler, String gameObjectName, String onComplete) {
            super(handler);
            _uri = uri;
            _gameObjectName = gameObjectName;
            _onComplete = onComplete;
        }   

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The message argument is empty and nothing about the changed row is passed, so any
            // insert, update or delete of an image reaches Unity the same way.
            UnityPlayer.UnitySendMessage(_gameObjectName, _onComplete, "");
        }

    }
}
