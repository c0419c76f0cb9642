/*
 * Captures media playback audio, resamples it, encodes it and sends each encoded frame over UDP to
 * a receiver address and port. start launches two MediaThread workers that share mAudioQuene. The
 * recorder captures 48 kHz stereo 16-bit PCM through a MediaProjection playback-capture
 * AudioRecord, resamples it from 48000 to 44100 and queues the frames. The encoder takes those
 * frames, runs them through AndroidMirrorAACEncoder and sends each result with a 12-byte header.
 * stop ends both workers and clears their fields, so a later start builds fresh threads.
 */
package com.belnenex.mirror;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.belnenex.mirror.bean.MediaFrame;
import com.belnenex.mirror.bean.MediaQuene;
import com.belnenex.mirror.bean.MediaThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MirrorAudioEncoder {

	private final String TAG = "MirrorAudioEncoder";
	private final int AUDIO_QUENE_SIZE = 20;
	/**
	 * Hand-off between the two threads. The recorder empties it whenever it reaches
	 * AUDIO_QUENE_SIZE frames, dropping the backlog instead of letting it grow.
	 */
	private MediaQuene mAudioQuene = new MediaQuene(AUDIO_QUENE_SIZE);
	private Context mContext;
	private String mReceiverAddress;
	private int mPort;
	private AudioRecoderThread mAudioRecoderThread;
	private AudioEncoderThread mAudioEncoderThread;
	private AudioManager audioManager;


	public MirrorAudioEncoder(Context context, String receiveraddress, int port){
		mReceiverAddress = receiveraddress;
		mPort = port;
		mContext = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Log.d("MirrorAudio", "Android AudioEncoder init");
	}

	public void start(){

		// Each worker is created only if absent, so a second start without stop launches no
		// duplicates.
		if(mAudioRecoderThread == null){
			mAudioRecoderThread = new AudioRecoderThread();
			mAudioRecoderThread.startWork();
		}

		if(mAudioEncoderThread == null){
			mAudioEncoderThread = new AudioEncoderThread();
			mAudioEncoderThread.startWork();
		}
	}

	public void stop(){

		if(mAudioRecoderThread != null){
			mAudioRecoderThread.stopWork();
			mAudioRecoderThread = null;
		}

		if(mAudioEncoderThread != null){
			mAudioEncoderThread.stopWork();
			mAudioEncoderThread = null;
		}
	}

	short qFromLittleEndian(byte[] buffer, int ofs)
	{
		// The low byte is masked to stop sign extension, while the high byte keeps its sign.
		// Example: bytes 0x00, 0x80 decode to -32768.
		return (short) (((buffer[1 + ofs] << 8)) | ((buffer[0 + ofs] & 0xFF)));
	}

	void qToLittleEndian(short value, byte[] buffer, int ofs)
	{
		buffer[0 + ofs] = (byte) (value);
		buffer[1 + ofs] = (byte) (value >> 8);
	}

	/**
	 * Scales each 16-bit little-endian sample in place by 10^(vol_db/20). size is in bytes, and an
	 * odd trailing byte is left untouched. Example: -6 dB gives about 0.501, so a sample of 1000
	 * becomes 501.
	 */
	void apply_s16le_volume(float vol_db, byte[] data, int size)
	{
		int i;
		int n = size / 2;
		double volumeMultiplier = Math.pow(10, 0.05 * vol_db);
		for (i = 0; i < n; i++)
		{
			// Clipped to the 16-bit range; a bare cast would wrap a loud sample to the other sign.
			qToLittleEndian((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, qFromLittleEndian(data, 2 * i) * volumeMultiplier)), data, 2 * i);
		}
	}

	/**
	 * 48000 Hz stereo 16-bit PCM is 4 bytes per frame, so a 1920-byte frameSize holds 480 frames,
	 * which is 10 ms of audio.
	 */
	private final int sampleRate = 48000;
	private final int channel = AudioFormat.CHANNEL_IN_STEREO;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private final int frameSize = 1920;


	public class AudioRecoderThread extends MediaThread {
		@Override
		protected void doWork() {
			Log.d(TAG, "AudioRecoderThread start");
			MirrorAudioReSample mResample = new MirrorAudioReSample();
			mResample.AudioReSampleInit(sampleRate, 44100);
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);
			AudioPlaybackCaptureConfiguration configuration = null;
			MediaProjection mediaProjection = MirrorDisplayManager.getInstance().getMediaProjection();
			// Playback capture and its AudioRecord builder setter exist only from API 29. Only
			// audio with USAGE_MEDIA is captured.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				configuration = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
						.addMatchingUsage(AudioAttributes.USAGE_MEDIA)
						.build();
			}
			AudioFormat format = new AudioFormat.Builder()
					.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
					.setSampleRate(sampleRate)
					.setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
					.build();
			AudioRecord audioRecord = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				audioRecord = new AudioRecord.Builder()
						.setAudioFormat(format)
						.setBufferSizeInBytes(minBufferSize )
						.setAudioPlaybackCaptureConfig(configuration)
						.build();
			}
			try{
				audioRecord.startRecording();
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					Log.d(TAG, "AudioRecord instance failed to start recording");
					throw new IllegalStateException("AudioRecord instance failed to start recording");
				}

				byte[] buffer = new byte[frameSize];
				byte[] dstBuffer = new byte[4096];
				while (isReady()){
					MediaFrame mediaFrame;
					int nBufferByteRead = audioRecord.read(buffer, 0, frameSize);
					// A short read is topped up once with the remaining bytes so the resampler
					// gets a full 1920-byte frame. A second short read is only logged.
					if(nBufferByteRead != frameSize){
						int nNewRead = audioRecord.read(buffer, nBufferByteRead, frameSize - nBufferByteRead);
						if( (frameSize - nBufferByteRead) != nNewRead){
							Log.e("MirrorAudio","There's a bit of a carton in the voice");
						}
					}

					// result is the number of resampled bytes written to dstBuffer, and only
					// positive counts are queued, with a pts of 0.
					int result = mResample.ReSamplePcm(buffer, frameSize, dstBuffer);
					if( result > 0 )
					{

						mediaFrame = new MediaFrame(dstBuffer, result,0,0,false);
						mAudioQuene.putMediaFrame(mediaFrame);
					}

					// Checked after each put: once 20 frames are waiting, all of them are dropped
					// at once.
					if (mAudioQuene.size() >= AUDIO_QUENE_SIZE){
						mAudioQuene.clear();
					}
				}
			}catch(Exception e){
				e.printStackTrace();

			}finally {
				// Stop and release run whether the loop ended normally or threw.
				if (audioRecord != null) {
					audioRecord.stop();
					audioRecord.release();
				}
			}
			mResample.ReSampleDestroy();
			Log.d(TAG, "AudioRecoderThread exit");
		}

	}

	public class AudioEncoderThread extends MediaThread {

		@Override
		protected void doWork() {
			Log.d(TAG, "AudioEncoderThread start.");
			AndroidMirrorAACEncoder aacEncoder = new AndroidMirrorAACEncoder();
			byte[] dstBuffer = new byte[4096];
			DatagramSocket udpSocket = null;
			try{
				udpSocket = new DatagramSocket();
				InetAddress inetAddress = InetAddress.getByName(mReceiverAddress);
				int iAudioNum = 0;
				while (isReady()){
					// A null result means the wait of 50 expired. Looping back rechecks isReady,
					// so the thread can end while no audio is arriving.
					MediaFrame mediaFrame = mAudioQuene.takeFrame(50);

					if(mediaFrame == null){
						continue;
					}
					int iLen = aacEncoder.EncodeFrame(mediaFrame.getData(), mediaFrame.getDataLen(), dstBuffer);
					sendAudioData(udpSocket, inetAddress, mPort, dstBuffer, iLen, iAudioNum, (int)mediaFrame.getPts());
					// The post-increment compares the old value, so the counter is reset after it
					// has been sent as 65536. Only its low 16 bits go into the header.
					if (iAudioNum++ >= 65536) {
						iAudioNum = 0;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			// Runs after the loop ends, including when an exception was caught, so the encoder and
			// the socket are released either way.
			aacEncoder.finalize();
			if (udpSocket != null) {
				udpSocket.close();
			}
			Log.d(TAG, "AudioEncoderThread exit.");
		}
	}

	// Prepends a 12-byte RTP-style header (sequence number and timestamp) to the encoded frame
	private void sendAudioData(DatagramSocket socket, InetAddress address, int iport, byte[] data, int length, int seq, int pts){
		try{
			byte[] AudioSendBuffer = new byte[1024];
			// A port of 0 or less skips sending. Byte 0 is -128 (0x80), byte 1 is 96, bytes 2 and
			// 3 hold seq big-endian, bytes 4 to 7 hold pts, byte 8 is 1 and bytes 9 to 11 stay 0.
			// Example: seq 300 gives 0x01, 0x2C. A frame longer than 1012 bytes overflows the
			// 1024-byte buffer, so arraycopy throws and the frame is dropped with only a log.
			if (iport > 0) {
				AudioSendBuffer[0] = -128;
				AudioSendBuffer[1] = 96;
				AudioSendBuffer[2] = (byte) (seq >> 8);
				AudioSendBuffer[3] = (byte) (seq & 0xff);
				AudioSendBuffer[4] = (byte) (pts >> 24);
				AudioSendBuffer[5] = (byte) (pts >> 16);
				AudioSendBuffer[6] = (byte) (pts >> 8);
				AudioSendBuffer[7] = (byte) ((pts >> 0));
				AudioSendBuffer[8] = 1;
				System.arraycopy(data, 0, AudioSendBuffer, 12, length);
				socket.send(new DatagramPacket(AudioSendBuffer, length + 12, address, iport));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Appends the bytes to a fixed file on external storage, creating it first if absent, and
	 * closes the stream in every case.
	 */
	private void dumpHexFile(byte[] buffer, int nLength){
		FileOutputStream fos = null;

		try{
			File file = new File("/sdcard/dump.pcm");
			if(!file.exists()){
				file.createNewFile();
			}
			fos = new FileOutputStream("/sdcard/dump.pcm", true);
			fos.write(buffer,0,nLength);
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fos != null)
					fos.close();
			}catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the trace of e, then each cause in turn, into the StringWriter.
	 */
	private void printException(Throwable e){
		StringWriter stackTrace=new StringWriter();
		PrintWriter writer=new PrintWriter(stackTrace);
		e.printStackTrace(writer);

		Throwable throwable = e.getCause();
		while(throwable!=null){
			throwable.printStackTrace(writer);
			throwable = throwable.getCause();
		}

		stackTrace.toString();
	}
}
