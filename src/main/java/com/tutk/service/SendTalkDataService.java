/*
 * Runs two-way intercom audio. onCreate re-creates the application's AudioRecord and AudioTrack
 * and then starts two threads. A sender thread records PCM, encodes it to μ-law and sends it as
 * frames with an intercom stream header to the index and channel held in PreviewActivity's static
 * fields. PlayThread takes byte buffers off the application's intercom list, decodes them
 * according to their length and writes the PCM to the AudioTrack. RecvThread receives frames and
 * appends intercom payloads to that same list. All loops poll the shared isDestroy flag. onDestroy
 * sets the flag, waits for PlayThread and then releases the audio objects.
 */
package com.tutk.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.IBinder;
import android.util.Log;

import com.g711.G711Decoder;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Common;
import com.tutk.application.MyApplication;
import com.tutk.bll.G711;
import com.tutk.sample.PreviewActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Description:发送给客户端语音数据线程
 */
public class SendTalkDataService extends Service {


	public SendTalkDataService() {
	}
	// 判断是否退出对讲
	private volatile boolean isDestroy = false;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	public void onCreate() {
		super.onCreate();


		try {
			// Anything left from an earlier session is released before new objects are created,
			// with a 200 ms pause in between. A failure is printed and creation continues.
			getApp().releaseAudioRecord();
			getApp().releaseAudioTrack();
			Thread.sleep(200);
			getApp().initAudioRecord();
			getApp().initAudioTrack();

		} catch (Throwable e) {
			e.printStackTrace();
		}

		isDestroy = false;

		//播放线程
		playThread = new PlayThread();
		playThread.start();

		//发送音频线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] rawdata = new byte[getApp().getBufferSizeInBytes()];
				// μ-law stores each 16-bit sample in one byte, so for example 640 bytes of PCM
				// encode to 320.
				byte[] encodedata = new byte[getApp().getBufferSizeInBytes() / 2];

				while(!isDestroy)
				{
					try
					{
						// Audio is recorded and sent only while both an intercom index and a
						// channel are set. Otherwise the thread polls every 20 ms.
						if (PreviewActivity.intercomServerIndex >= 0 && PreviewActivity.intercomChannel != -1)
						{
							int ret = getApp().getAudioRecord().read(rawdata, 0, getApp().getBufferSizeInBytes());
							if (AudioRecord.ERROR_INVALID_OPERATION != ret)
							{
								// ret is reused: first the number of bytes read, then the encoded
								// length that is passed as the frame size.
								ret = G711.encode_ulaw(rawdata, 0, ret, encodedata);
								Common.StreamDataHeader sdh = new Common.StreamDataHeader(Common.INTERCOM_DATA, PreviewActivity.intercomChannel, 1);
								ret = AVAPIs.avSendFrameData(PreviewActivity.intercomServerIndex, encodedata, ret, sdh.packContent(), sdh.packContent().length);

								Common.tutkLogi("avSendFrameData : " + ret);
							}
						}
						else
						{
							Thread.sleep(20);
						}
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public void onDestroy() {
		isDestroy = true;

		try {
			// The thread is joined before the track is released, so PlayThread is no longer
			// writing to it.
			playThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		getApp().releaseAudioTrack();
		getApp().releaseAudioRecord();
		super.onDestroy();
	}

	private MyApplication getApp(){
		return (MyApplication)getApplication();
	}
	private RecvThread recvThread = null;
	private PlayThread playThread = null;
	//接收对讲音频数据线程，暂不启用
	class RecvThread extends Thread {

		/**
		 * Used to log the gap between received intercom frames. The first gap is measured from 0.
		 */
		long lastTime = 0;
		@Override
		public void run() {

			// Single-element arrays act as out-parameters for avRecvFrameData2. nOutBufSize[0]
			// receives the payload length.
			int[] nOutBufSize = new int[1];
			int[] nOutWidth = new int[1];
			int[] nOutHeight = new int[1];
			int[] frameInfo = new int[1];

			byte[] header = new byte[16];
			byte[] buffer = new byte[1024 * 400];

			while (!isDestroy) {
				try {
					// A non-negative result means a frame and its header were received.
					if ((AVAPIs.avRecvFrameData2(PreviewActivity.intercomAvIndex,buffer,buffer.length,nOutBufSize,nOutWidth,header,header.length,frameInfo,nOutHeight)) >= 0) {
						Common.StreamDataHeader sdh = new Common.StreamDataHeader();
						sdh.parseContent(header);


						if (sdh.getDataType() == Common.INTERCOM_DATA) {
							long currentTime = Calendar.getInstance().getTimeInMillis();
							Log.i(getApp().getTAG(),"currentTime - lastTime : " + (currentTime - lastTime));
							lastTime = currentTime;
							// The payload is copied out because the 400 KB receive buffer is
							// reused for the next frame.
							byte[] currentBuffer = new byte[nOutBufSize[0]];
							System.arraycopy(buffer, 0, currentBuffer, 0, nOutBufSize[0]);
							java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.wrap(currentBuffer);

							getApp().addIntercomBuffer(byteBuffer);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	//播放器线程
	class PlayThread extends Thread {
		@Override
		public void run() {
			// One block holds getNumOfSample() μ-law bytes. It decodes to twice as many PCM bytes.
			byte[] encodedBlock = new byte[getApp().getNumOfSample()];
			byte[] decodedData = new byte[getApp().getNumOfSample() * 2];

			while (!isDestroy) {
				try {
					// The head of the list is only read here. It is removed after all of its
					// blocks have been written.
					ArrayList<java.nio.ByteBuffer> audList = getApp().getIntercomBuffer();
					if (audList.size() == 0) {
						Thread.sleep(4);
					}
					else
					{
						java.nio.ByteBuffer buf = audList.get(0);
						if (buf == null)
						{
							Thread.sleep(4);
						}
						else
						{
							byte[] audioData = new byte[buf.remaining()];
							buf.get(audioData, 0, audioData.length);

							int pcmlength = audioData.length;
							// The layout is chosen by length. An exact multiple of the block size
							// is decoded as plain blocks. A multiple of 356 holds pairs of blocks
							// with 36 bytes before each pair. Any other length has 36 leading
							// bytes stripped first. An empty buffer takes the first branch with n
							// = 0 and is simply removed.
							if (pcmlength % getApp().getNumOfSample() == 0)
							{
								int n = pcmlength / getApp().getNumOfSample();
								for(int i = 0; i < n; i++)
								{
									System.arraycopy(audioData, getApp().getNumOfSample() * i, encodedBlock, 0, getApp().getNumOfSample());
									pcmlength = G711.decode_ulaw(encodedBlock, 0, getApp().getNumOfSample(), decodedData);
									getApp().getAudioTrack().write(decodedData, 0, pcmlength);
								}
							}
							else if (pcmlength % 356 == 0)
							{
								int n = pcmlength / 356;
								// Each 356-byte unit yields two blocks, so 2 * n blocks are
								// decoded.
								for(int i = 0; i < 2 * n; i++)
								{
									// With block size N, the offsets are 36, N+36, 2N+72 and 3N+72
									// for i = 0 to 3. The 36 bytes are skipped once per pair.
									System.arraycopy(audioData, getApp().getNumOfSample() * i + 36 * (i / 2) + 36, encodedBlock, 0, getApp().getNumOfSample());
									pcmlength = G711Decoder.VoiceDecode(encodedBlock, decodedData, getApp().getNumOfSample());
									getApp().getAudioTrack().write(decodedData, 0, pcmlength);
								}
							}
							else
							{
								pcmlength = pcmlength - 36;
								byte[] tmpdata = new byte[pcmlength];
								System.arraycopy(audioData, 36, tmpdata, 0, pcmlength);

								// Integer division drops a trailing partial block. For example,
								// 200 bytes with 80-byte blocks leaves 164 after stripping, so two
								// blocks play and 4 bytes are ignored.
								int n = pcmlength / getApp().getNumOfSample();
								for(int i = 0; i < n; i++)
								{
									System.arraycopy(tmpdata, getApp().getNumOfSample() * i, encodedBlock, 0, getApp().getNumOfSample());
									pcmlength = G711Decoder.VoiceDecode(encodedBlock, decodedData, getApp().getNumOfSample());
									getApp().getAudioTrack().write(decodedData, 0, pcmlength);
								}
							}

							getApp().getIntercomBuffer().remove(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
