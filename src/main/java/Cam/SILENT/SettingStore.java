/*
 * Keeps small text settings as separate files under Uva_Camera on external storage, chosen by slot
 * numbers 0–8, 13 and 14. readSetting returns the trimmed content of a slot's file, or a per-slot
 * default when the file is missing. writeSetting deletes the file and writes the new value, except
 * that "false" leaves the file deleted. deleteSetting maps a slot to its file and removes it. The
 * enabled flag gates reading and writing but not deleting.
 */
package Cam.SILENT;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * 設定データをファイルに保存する。
 */
public final class SettingStore {

    private static final String baseDir;
    private static final String logFile;
    private static final String folderSettingFile;
    private static final String widgetAfSettingFile;
    private static final String camTypeFile;
    private static final String tateFile;
    private static final String alphaFile;
    private static final String widgetPreFile;
    private static final String widgetRenFile;
    private static final String noMediaFile;
    private static final String strbUseFile;
    private static final String brightFile;
    private static final String rotatFile;

    /** 設定読み出し・保存の有効フラグ */
    private static boolean enabled = true;

    static {
        // The external storage path is taken once, when the class loads, and every file name below
        // is built from it.
        baseDir = Environment.getExternalStorageDirectory().getPath() + "/Uva_Camera/";
        logFile = baseDir + "log.txt";
    	//写真フォルダ設定ファイル
    	folderSettingFile = baseDir + "FolderSetting.txt";
    	//Widgetオート・フォーカス設定ファイル
    	widgetAfSettingFile = baseDir + "WidgetAFSetting.txt";
      //カメラタイプ設定用
    	camTypeFile = baseDir + "CamType.txt";
      //縦向き設定用
    	tateFile = baseDir + "Tate.txt";
      //Alpha設定用
    	alphaFile = baseDir + "Alpha.txt";
    	//Widgetプレビュー設定
    	widgetPreFile = baseDir + "WidPre.txt";
    	//WidRen設定
    	widgetRenFile = baseDir + "WidRen.txt";
    	//ノーメディアファイル
    	noMediaFile = baseDir + ".nomedia";
    	//ストロボ使用設定
    	strbUseFile = baseDir + "StrbUse.txt";
    	//明るさ設定
    	brightFile = baseDir + "Bright.txt";
    	//回転設定
    	rotatFile = baseDir + "Rotat.txt";
    }

    /**
     * 設定値を読み出す。
     *
     * @param filenum  設定ファイル番号
     */
    public static String readSetting(int filenum) {
		FileInputStream fis = null;
    	// With the flag off, every slot reads as "", even those whose missing-file default
    	// differs.
    	if (!enabled) {
    		return "";
    	} else {
    		try {
    			//写真フォルダ設定読み出し
    			if (filenum==0) {
    				// Defaults for a missing file are "" for slots 0, 1, 2, 4 and 5, "tate" for 3,
    				// "10" for 6 and 7, "0" for 8 and 13, and "1" for 14.
    				File f = new File(folderSettingFile);
    				if(!f.exists()){
    					return "";
    				}
    				//Widgetオートボタン設定読み出し
    			} else if (filenum==1) {
    				File f = new File(widgetAfSettingFile);
    				if(!f.exists()){
    					return "";
    				}
    				//カメラタイプ読み出し
    			} else if (filenum==2) {
    				File f = new File(camTypeFile);
    				if(!f.exists()){
    					return "";
    				}
    				//縦向き設定読み出し
    			} else if (filenum==3) {
    				File f = new File(tateFile);
    				if(!f.exists()){
        				return "tate";
    				}
    				//アルファ選択読み出し
    			} else if (filenum==4) {
    				File f = new File(alphaFile);
    				if(!f.exists()){
    					return "";
    				}
    			} else if (filenum==5) {
    				File f = new File(widgetPreFile);
    				if(!f.exists()){
    					return "";
    				}
    			} else if (filenum==6) {
    				File f = new File(widgetRenFile);
    				if (!f.exists()) {
    					return "10";
    				}
    			} else if (filenum==7) {
    				File f = new File(noMediaFile);
    				if (!f.exists()) {
    					return "10";
    				}
    			} else if (filenum==8) {
    				File f = new File(strbUseFile);
    				if (!f.exists()) {
    					return "0";
    				}
    			} else if (filenum==13) {
    				File f = new File(brightFile);
    				if (!f.exists()) {
    					return "0";
    				}
    			} else if (filenum==14) {
    				File f = new File(rotatFile);
    				if (!f.exists()) {
    					return "1";
    				}
    			}
	        	// A file that vanishes between the exists check and this open raises
	        	// FileNotFoundException, which returns "".
	        	if (filenum==0) {
	            	fis = new FileInputStream(folderSettingFile);
        		} else if (filenum==1) {
        			fis = new FileInputStream(widgetAfSettingFile);
        		} else if (filenum==2) {
    	        	fis = new FileInputStream(camTypeFile);
        		} else if (filenum==3) {
    	        	fis = new FileInputStream(tateFile);
        		} else if (filenum==4) {
        			fis = new FileInputStream(alphaFile);
        		} else if (filenum==5) {
        			fis = new FileInputStream(widgetPreFile);
        		} else if (filenum==6) {
        			fis = new FileInputStream(widgetRenFile);
        		} else if (filenum==7) {
        			fis = new FileInputStream(noMediaFile);
        		} else if (filenum==8) {
        			fis = new FileInputStream(strbUseFile);
        		} else if (filenum==13) {
        			fis = new FileInputStream(brightFile);
        		} else if (filenum==14) {
        			fis = new FileInputStream(rotatFile);
        		}
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			// 開けない場合は値なし
    			return "";
    		}
    		// A single read fills at most 4096 bytes, so longer content is cut. Unfilled bytes
    		// stay zero, and trim removes them along with spaces and line breaks.
    		byte[] b = new byte[0x1000];
	    	try {
				fis.read(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	// The bytes are decoded with the platform default charset, which is UTF-8 on Android
	    	// and matches the UTF-8 that writeSetting uses.
	    	return new String(b).trim();
    	}
    	}

    /**
     * 設定値を書き込む。
     *
     * @param line  書き込む内容
     */
    public static void writeSetting(final String line, int filenum) {
    	//無効時は何もしない
    	if (!enabled) return;
    	try {
    		// The old value is deleted before anything else, so any later failure leaves the slot
    		// unset and reading returns its default.
    		deleteSetting(filenum);
    		// "false" stores nothing. For example, writing "false" to slot 3 makes readSetting(3)
    		// return "tate" again. A null line throws here and likewise ends with the slot
    		// deleted.
    		if (line.equals("false")) {
    			return;
    		}
    	} catch (Exception ex1) {
    		return;
    	}
        try {
                try {
                    // ディレクトリ作成
                    File file = new File(baseDir);
                    // The folder is created on demand; a failure is printed and the write is
                    // dropped after the old value is already gone.
                    if (!file.exists()) {
                        // 指定ディレクトリが存在しない場合、ディレクトリを作成する。
                        if (!file.mkdirs()) {
                            throw new IOException("File.mkdirs() failed.");
                        }
                    } else {
                        // 指定ディレクトリパスが既に存在し、且つディレクトリでない場合は異常
                        if (!file.isDirectory()) {
                            throw new IOException("Cannot create path. "
                                    + file.toString()
                                    + " already exists and is not a directory.");
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }
                FileOutputStream fos;
	        	//写真フォルダ設定書き込み
	        	if (filenum==0) {
	            	 // Append mode adds to nothing, since the file was just deleted, so the file
	            	 // holds only the new line.
	            	 fos = new FileOutputStream(folderSettingFile, true);
	        		//WidgetAF設定書き込み
        		} else if (filenum==1) {
        			fos = new FileOutputStream(widgetAfSettingFile, true);
        			//カメラタイプ設定書き込み
        		} else if (filenum==2) {
        			fos = new FileOutputStream(camTypeFile, true);
        			//縦向き設定書き込み
        		} else if (filenum==3) {
        			fos = new FileOutputStream(tateFile, true);
        			//Alpha設定書き込み
        		} else if (filenum==4) {
        			fos = new FileOutputStream(alphaFile, true);
        		} else if (filenum==5) {
        			fos = new FileOutputStream(widgetPreFile, true);
        		} else if (filenum==6) {
        			fos = new FileOutputStream(widgetRenFile, true);
        		} else if (filenum==7) {
        			fos = new FileOutputStream(noMediaFile, true);
        		} else if (filenum==8) {
        			fos = new FileOutputStream(strbUseFile, true);
        		} else if (filenum==13) {
        			fos = new FileOutputStream(brightFile, true);
        		} else if (filenum==14) {
        			fos = new FileOutputStream(rotatFile, true);
        		} else {
        			// Unknown slots write nothing, but the delete above has already run.
        			return;
        		}
                final BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(fos, "UTF-8"));
                // No newline is added; readSetting trims anyway.
                writer.append(line);
                // Closing the writer flushes the text and closes the file stream. Any exception in
                // this block is dropped silently.
                writer.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike reading and writing, this runs whatever the enabled flag says; unknown slots return
     * without touching any file.
     */
    public static void deleteSetting(final int filenum) {
                File deletedata;
	        	if (filenum==0) {
	        		deletedata = new File(folderSettingFile);
        		} else if (filenum==1) {
	        		deletedata = new File(widgetAfSettingFile);
        		} else if (filenum==2) {
	        		deletedata = new File(camTypeFile);
        		} else if (filenum==3) {
	        		deletedata = new File(tateFile);
        		} else if (filenum==4) {
	        		deletedata = new File(alphaFile);
        		} else if (filenum==5) {
	        		deletedata = new File(widgetPreFile);
        		} else if (filenum==6) {
	        		deletedata = new File(widgetRenFile);
        		} else if (filenum==7) {
	        		deletedata = new File(noMediaFile);
        		} else if (filenum==8) {
	        		deletedata = new File(strbUseFile);
        		} else if (filenum==13) {
	        		deletedata = new File(brightFile);
        		} else if (filenum==14) {
	        		deletedata = new File(rotatFile);
        		} else {
        			return;
        		}
	        	// The result is not checked, so deleting a file that does not exist has no effect
	        	// and no error.
	        	deletedata.delete();
    }
}
