/*
 * Saves downloaded avatar images to disk and passes the change on. As the AvatarDownloader
 * callback, avatarLoaded writes the bytes to the per-id path from ImagesStore and drops the cached
 * image for that id. It then records the new hash in storage and notifies listeners through
 * TransportManagerBase. createFile and createDirIfNeeded make sure the avatar directory exists
 * before the write.
 */
package ag.shape.groupvox.base.gate_service.transport;

import ag.shape.groupvox.base.core.ImagesStore;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.gate_service.net.AvatarDownloader;
import ag.shape.groupvox.base.storage_service.IStorageService;
import ag.shape.groupvox.base.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarHandler implements AvatarDownloader.IAvatarDownloaderCallback {

    private IStorageService mStorage;

    private TransportManagerBase mTM;

    public AvatarHandler(IStorageService storage, TransportManagerBase tm) {
        mStorage = storage;
        mTM = tm;
    }

    @Override
    public void avatarLoaded(byte[] bytes, String avatarHash, String id, String login, boolean isGroup) {
        FileOutputStream stream = null;
        try {
            String avatarPath = ImagesStore.getAvatarPath(id);
            stream = createFile(avatarPath);
            stream.write(bytes);
            PTTApp.getInstance().getImagesStore().clearAvatar(id);
        } catch (Exception e) {
            Logger.e("AvatarHandler > processAvatarReady > avatarLoaded error:", e);
            // Any failure in path lookup, file creation or writing returns here after the finally
            // block closes the stream, so storage and listeners keep the old hash.
            return;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
                // closing failures are ignored
            }
        }
        if (isGroup) {
            mStorage.updateGroupAvatar(id, avatarHash);
            mTM.fireGroupAvatarUpdated(id, avatarHash);
        } else {
            mStorage.updateContactAvatar(id, avatarHash);
            mTM.fireContactAvatarUpdated(id, avatarHash);
        }
    }

    private FileOutputStream createFile(String path) throws IOException {
        createDirIfNeeded(PTTConstants.AVATAR_FILES_PATH);
        File file = new File(path);
        // createNewFile returns false when the file already exists, and the FileOutputStream below
        // then writes from the start, so a previous avatar for the same id is replaced.
        if (file.createNewFile()) {
            Logger.v("AvatarHandler > processAvatarReady > createFile(), file created: "
                    + file.getAbsolutePath());
        }
        return new FileOutputStream(file);
    }

    private void createDirIfNeeded(String dirPath) {
        File f = new File(dirPath);
        // A plain file at the directory path would stop mkdirs, so it is deleted first; the
        // results of delete and mkdirs are not checked.
        if (f.exists() && !f.isDirectory()) {
            f.delete();
        }
        if (!f.exists()) {
            f.mkdirs();
        }
    }

}
