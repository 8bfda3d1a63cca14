/*
 * Packs a file or directory tree into a zip archive on its own thread, reporting byte progress and
 * the outcome to a ZipListener. zip first walks the tree with calcSize to sum the byte total, then
 * walks it again with addEntry to write the entries. Both walks must skip the same files for
 * progress to end exactly at the total. Success is reported only after the output stream is
 * closed; an IOException is logged and reported as failure.
 */
package my.alvinex.common.download;

import my.alvinex.common.define.DefineConstants;
import my.alvinex.common.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver extends Thread{
	
	int statusCode=DefineConstants.Stage.first;
	File sourceFile, targetFile;
	/**
	 * When true, files whose names contain .so are left out of both the size total and the
	 * archive.
	 */
	public boolean skipNativeLibs=false;
	ZipListener listener;
	private long totalBytes=0;
	private long doneBytes=0;
	
	
	public ZipArchiver(File sourceFile,String targetFilePath,ZipListener listener){
		super();
		this.sourceFile=sourceFile;
		this.targetFile=new File(targetFilePath);
		this.listener=listener;
	}
	
	@Override
	public void run() {
		zip();
	}
	
	private void zip(){
		if(!targetFile.getParentFile().exists()){
			targetFile.getParentFile().mkdirs();
		}
		try{
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
			totalBytes=0;
			calcSize(sourceFile);
			doneBytes=0;
			//从源文件开始, 递归添加每个文件
			try {
				// The root itself gets no entry, so entry names are relative to it: a source
				// holding a.txt and lib/x.so yields entries a.txt, lib/ and lib/x.so.
				addEntry(out, sourceFile, "");
			} finally {
				out.close();
			}
			listener.onZipDone();
		}catch(IOException e){
			LogUtil.error("构建APK异常:"+e.getMessage());
			listener.onZipFailed();
		}
	}




/**
 * 递归添加文件
 * @param out  zip输出流
 * @param sourceFile 待添加进压缩包的文件或文件夹
 * @param baseName  压缩包根目录下的文件名或文件夹
 * @throws IOException
 */
public void addEntry(ZipOutputStream out, File sourceFile, String baseName) throws IOException{
	if(sourceFile.isDirectory()){
		File[] files = sourceFile.listFiles();
		if(baseName.length()!=0){
			out.putNextEntry(new ZipEntry(baseName+"/"));
		}
		String path = baseName.length()==0?"" : baseName+"/";
		for(int i=0;i<files.length;i++){
			addEntry(out, files[i], path + files[i].getName());
		}
	}else{
		if(skipNativeLibs && sourceFile.getName().contains(".so")){
			return;
		}
		FileInputStream in = new FileInputStream(sourceFile);
		try {
			out.putNextEntry(new ZipEntry(baseName));
			int len;
			byte[] buffer = new byte[1024];
			while((len=in.read(buffer))>0){
				out.write(buffer, 0, len);
				listener.onZipProgress((doneBytes+=len), totalBytes);
			}
		} finally {
			in.close();
		}
	}
}

private void calcSize(File sourceFile){
	if(sourceFile.isDirectory()){
		File[] files = sourceFile.listFiles();
		for(int i=0;i<files.length;i++){
			calcSize(files[i]);
		}
	}else{
		if(skipNativeLibs && sourceFile.getName().contains(".so")){
			return;
		}
		totalBytes+=sourceFile.length();
	}
}
}
