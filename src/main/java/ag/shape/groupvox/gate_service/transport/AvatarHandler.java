package ag.shape.groupvox.gate_service.transport;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.gate_service.net.AvatarDownloader;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Download callback: writes the avatar bytes under the avatars directory as "<id>.png", then
 * stores the new hash and notifies listeners.
 */
public class AvatarHandler implements AvatarDownloader.IAvatarDownloaderCallback {

	private IStorageService mStorage;
	private TransportManagerBase mTM;
	
	public AvatarHandler(IStorageService storage, TransportManagerBase tm) {
		mStorage = storage;
		mTM = tm;
	}

	@Override
	public void avatarLoaded(byte[] data, String avatarHash, String id, String login, boolean isGroup) {
		// save to file
		FileOutputStream fos = null;

		try {
			String path = getAvatarPath(id+".png");

			fos = createFile(path);
			fos.write(data);
			
			// Reached only when the write succeeded; any exception above skips it, is logged,
			// and ends the method.
			PTTApp.getInstance().getImagesStore().clearAvatar(id);
		} catch (Exception e) {
			Logger.e("AvatarHandler > processAvatarReady > avatarLoaded error:", e);
			return;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		// Runs only after the file was written, so the stored hash and events change only
		// after a successful write.
		if (isGroup) {
			mStorage.updateGroupAvatar(id, avatarHash);
			mTM.fireGroupAvatarUpdated(id, avatarHash);
		} else {
			mStorage.updateContactAvatar(id, avatarHash);
			mTM.fireContactAvatarUpdated(id, avatarHash);
		}
	}

	private String getAvatarPath(String Id) {
		File fileObj = new File(TransportConstants.AVATAR_FILES_PATH, Id);

		return fileObj.getPath();
	}

	/**
	 * Create file and returns FileOutputStream for this file
	 * @param path Absolute path to file
	 * @return FileOutputStream
	 * @throws IOException
	 */
	private FileOutputStream createFile(String path) throws IOException {
		createDirIfNeeded(TransportConstants.AVATAR_FILES_PATH);

		File file = new File(path);
		String baseDir = new File(TransportConstants.AVATAR_FILES_PATH).getCanonicalPath();
		// The canonical path must lie inside the avatars directory. The appended separator also
		// rejects a sibling directory whose name merely starts with the same prefix.
		if (!file.getCanonicalPath().startsWith(baseDir + File.separator)) {
			throw new IOException("Avatar path is outside of avatars directory: " + path);
		}
		if (file.createNewFile()) {
			Logger
					.v("AvatarHandler > processAvatarReady > createFile(), file created: "
							+ file.getAbsolutePath());
		}
		// FileOutputStream truncates an existing file, so a previous avatar for this id is
		// overwritten.
		return new FileOutputStream(file);
	}

	private void createDirIfNeeded(String path) {
		File f = new File(path);
		// A plain file at the directory path is removed so that mkdirs can create the directory.
		if (f.exists() && !f.isDirectory()) {
			f.delete();
		}
		if (!f.exists()) {
			f.mkdirs();
		}
	}	
}
