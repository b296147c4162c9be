/*
 * Plays a list of word recordings one after another from a bound Android service. A client binds,
 * gets the service through SimpleBinder and passes the entries to setArrayList. For each entry,
 * the audio named by its first field is written through DataAccess to one fixed mp3 file under
 * Utilities.FILE_PATH and loaded into the single shared MediaPlayer. A Handler posts delayedRead,
 * which starts playback and installs finishPlaying. That completion listener advances
 * m_nNextReadIndex, may notify mDataPassListener of the row to highlight, and posts the next
 * delayed start, wrapping to index 0 when looping.
 */
package com.selvilia.koreanword;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.IOException;
import java.util.ArrayList;

public class PlayMusicService extends Service {

	/**
	 * Single player reused for every word; setVoiceFile creates it on first use and resets it for
	 * later files, and onDestroy releases it.
	 */
	MediaPlayer m_player  = null;
	/**
	 * Position of the entry now playing in m_arrayReadIndex; -1 means idle, which finishPlaying
	 * treats as nothing to continue and doClickReadAll treats as start from entry 0.
	 */
	private int         m_nNextReadIndex = -1;
	/**
	 * When true, finishPlaying wraps from the last entry back to index 0 instead of reporting
	 * completion.
	 */
	boolean             m_bPlayLoop = false;
	/**
	 * Highlight messages go to mDataPassListener only while this is true; the completion message
	 * is sent regardless.
	 */
	boolean             m_bParentIsActive = true;
	boolean             m_bAdjustVolume = false;

	
	/**
	 * Entries look like path^^wordID^^tableID or path^^tableID, or the same with ;; when no ^^
	 * occurs; only the first field selects the audio.
	 */
	ArrayList<String>   m_arrayReadIndex = new ArrayList<String>();
	
	boolean             m_bReadyToRead = false;

    private static final String TAG = "SONG SERVICE";
    private int     m_iReadAllMode;
    int             m_iAudioDataType;
    int m_iSaveVolumeLevel;  

    private float  m_fVolume = 1.0f;
    private DataPassListener mDataPassListener;
    String   m_sWordIndex = "";
    
    /**
     * Non-null while a delayedRead start is pending; isPlaying counts this, so the gap between
     * words still reports as playing.
     */
    private Handler mDelayedReadHandler = null;
    /**
     * Cancelled in stopAllAudioActions together with mDelayedReadHandler.
     */
    private Handler mDelayedReadAllHandler = null;
    private static final String ACTION_PLAY = "PLAY";
     
    public class SimpleBinder extends Binder {
    	public PlayMusicService getService() {
            return PlayMusicService.this;
        }
    }
    
    public SimpleBinder sBinder;
    
	/**
	 * Applies the user's read speed to the freshly loaded file; setVoiceFile installs it only when
	 * speed-up is requested and Utilities.m_iReadSpeed is not 1.
	 */
	private OnPreparedListener preparedListener = new OnPreparedListener() {
			
		@Override
		public void onPrepared(MediaPlayer mp) {
		 	Utilities utiObject = new Utilities();
        	float factor = utiObject.getReadSpeedFactor(Utilities.m_iReadSpeed);
        	setRate(factor);
				
			}
		};
		
	/**
	 * Installed when no rate change is wanted, replacing preparedListener on the reused player.
	 */
	private OnPreparedListener nullPreparedListener = new OnPreparedListener() {
			
		@Override
		public void onPrepared(MediaPlayer mp) {
				
			}
		};
		
	// delayed play the current song
	private Runnable delayedRead = new Runnable()
	{

		@Override
		public void run() 
		{
	      
			// Clears the handler first, so that once the word is really playing, isPlaying no
			// longer depends on a pending start.
			if ( mDelayedReadHandler != null )
			{
				mDelayedReadHandler.removeCallbacks(delayedRead);
			    mDelayedReadHandler = null;			
			}
			
			if (m_player != null )
			{
				adjustVolume();
				// Attached before start so the end of this word drives the next step of the
				// sequence.
				setAudioCompletionListener(finishPlaying);
				m_player.start();
			}
		 }
		 
	};
	
	// delayed read all 
	private Runnable delayedReadAll = new Runnable()
	{

	@Override
	public void run() 
	{
	      
		doClickReadAll();
	     
	}
	};
    
	private OnCompletionListener finishPlaying = new OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) 
		{
			Boolean		bLastWord = true;
			
			restoreVolume();
			// After stopAllAudioActions the index is -1, so a completion then does nothing more.
			if ( m_nNextReadIndex != -1 )
			{
				m_nNextReadIndex++;
	            
				// With three entries and index 1 playing, the index becomes 2 and entry 2 is
				// loaded; after entry 2 it becomes 3, which is not below 3, so the else branch
				// loops or finishes.
				if ( m_nNextReadIndex < m_arrayReadIndex.size() )
				{
	  	            
					String str = m_arrayReadIndex.get(m_nNextReadIndex);            	 
					String tableId;
					String[] arrayItem;
					
					if ( str.indexOf("^^") >= 0 )
						arrayItem = OtekLib.OtekStringSplit(str, "^^");
					else
						arrayItem = OtekLib.OtekStringSplit(str, ";;");
									
					String itemPath = arrayItem[0];      
					 
	                // Highlights are sent only in mode 0 and only for entries with more than one
	                // field.
	                if ( m_iReadAllMode == 0 )	                 
	                {
	                	String wordID = "";
	                	if ( arrayItem.length > 1 )
	                	{
	                	// Three fields carry a word ID and a table ID; two carry only the table
	                	// ID, and the word ID is sent empty.
	                	if ( arrayItem.length == 3 )
	                	{
	                	    wordID = arrayItem[1];
	                	    tableId = arrayItem[2];
	                	}
	                	else
	                	   tableId = arrayItem[1];
	                	   
	                	if ( m_bParentIsActive  && mDataPassListener != null )
	                      	   {
	                     	  	   Bundle bundle = new Bundle();
	                     	  	   bundle.putString("TableID", tableId);
	                     	  	   bundle.putString("WordID", wordID);
	                     	       bundle.putInt("ReadIndex", m_nNextReadIndex);
	                     	       // ReadIndex lets the receiver highlight the row that is about
	                     	       // to play.
	                     	       mDataPassListener.passData(this.getClass().getName(), "", "HighlighAndScrollToTable", "", bundle);
	                           }
	                	}
	                }
	                // read the current word
	            	readAndSetVoiceFile(itemPath);
	            	
	            	// Cancels any earlier pending start so only one delayedRead is ever queued.
	            	if ( mDelayedReadHandler != null )
	        		{
	        			mDelayedReadHandler.removeCallbacks(delayedRead);
	        		    mDelayedReadHandler = null;			
	        		}
	            	// read next word after a short delay
	            	mDelayedReadHandler = new Handler();
					// 500 ms gap between consecutive words.
					mDelayedReadHandler.postDelayed(delayedRead, 500);
	             
	            	bLastWord = false;
				}
				else
				{
					if ( m_bPlayLoop )
					{
						m_nNextReadIndex = 0;
						// Wraps to the first entry; unlike the forward path, the file is loaded
						// before the highlight is sent.
						String str = m_arrayReadIndex.get(0);
						String[] arrayItem;
						String tableId = "";
						
						if ( str.indexOf("^^") >= 0 )
							arrayItem = OtekLib.OtekStringSplit(str, "^^");
						else
							arrayItem = OtekLib.OtekStringSplit(str, ";;");
						
						String itemPath = arrayItem[0];  
						
						// read the current word
		            	readAndSetVoiceFile(itemPath);
				             
		                if ( m_iReadAllMode == 0 )	                 
		                {
		                	String wordID = "";
		                	if ( arrayItem.length > 1 )
		                	{
		                	if ( arrayItem.length == 3 )
		                	{
		                	    wordID = arrayItem[1];
		                	    tableId = arrayItem[2];
		                	}
		                	else
		                	   tableId = arrayItem[1];
		                	   
		                	if (m_bParentIsActive   && mDataPassListener != null )
		                      	   {
		                     	  	   Bundle bundle = new Bundle();
		                     	  	   bundle.putString("TableID", tableId);
		                     	  	   bundle.putString("WordID", wordID);
		                     	       bundle.putInt("ReadIndex", 0);
		                     	       mDataPassListener.passData(this.getClass().getName(), "", "HighlighAndScrollToTable", "", bundle);
		                           }
		                	}
		                }
		            	
		            	if ( mDelayedReadHandler != null )
		        		{
		        			mDelayedReadHandler.removeCallbacks(delayedRead);
		        		    mDelayedReadHandler = null;			
		        		}
		            	// restart from the first word after a longer pause
		            	mDelayedReadHandler = new Handler();
						// A longer 1300 ms pause marks the restart of the list.
						mDelayedReadHandler.postDelayed(delayedRead, 1300);
		             
		            	bLastWord = false;
					}
					else
					{
					   // finished reading all the words
					   if ( mDataPassListener != null )
	                      {
	                	  	 Bundle bundle = new Bundle();    		                  
	                  	     // currentTrack equals the list size here, one past the last entry,
	                  	     // because the index was already incremented.
	                  	     bundle.putInt("currentTrack", m_nNextReadIndex); 
	                  	     mDataPassListener.passData(this.getClass().getName(), "", "OnCompletionListener", "", bundle);
	                      }
					   m_nNextReadIndex = -1;	
					}
				}
		    
	            // Still true only after the end of the list was reported without looping; the stop
	            // below then leaves the service idle.
	            if ( bLastWord )
			    {
	            	if ( m_bPlayLoop )
	            	{  
		                int speed = Utilities.m_iReadSpeed;
		            
		                if ( mDelayedReadHandler != null )
		        		{
		        			mDelayedReadHandler.removeCallbacks(delayedRead);
		        		    mDelayedReadHandler = null;			
		        		}
		            	// read next word after a short delay
		                mDelayedReadHandler = new Handler();
						mDelayedReadHandler.postDelayed(delayedRead, 500);
		            	
						bLastWord = false;
	            		
					}
	            	
					if (bLastWord)
	            		stopAllAudioActions();	
	            		
			    }
			}

		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		 
		 // Clients receive the SimpleBinder made in onCreate and call the service's public methods
		 // directly.
		 return sBinder;
	}

    /**
     * Context handed to DataAccess when each word's audio is loaded.
     */
    Context m_context = this;    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY; 
    }
  
    
	@Override
	public void onStart(Intent intent, int startId) {
	
	}
	
	@Override
	public void onCreate() {
        sBinder = new SimpleBinder();
	}
    
	 @Override
     public void onDestroy() {
		 
		// Restores the stream volume before the player is released so an interrupted word does not
		// leave it changed.
		restoreVolume();
        if (m_player != null) 
        {
       	   if (m_player.isPlaying())
       	   {
       	      m_player.stop();
       	   }    
       	   m_player.release();
       	   m_player = null;
        }
     }
    
    /**
     * Stops without releasing; setVoiceFile resets and reuses the player later. Pending delayed
     * starts stay queued; stopAllAudioActions cancels them.
     */
    public void stopAudio()
    {
    	if ( m_player != null )
    	{
    		restoreVolume();
    		m_player.stop();
    	}
    }
    
    public void pauseAudio()
    {
    	if ( m_player != null )
    	{
    		m_player.pause();
    	}
    }
    
    
    private void stopPlaying()
    {
    	if ( m_player != null )
    	{
    	  if (  m_player.isPlaying() )   	
       	    m_player.stop();
    	}
    }
    

    

    /**
     * The value is kept in m_fVolume and applied as both left and right gain of the current
     * player.
     */
    public void setAudioVolume(int iVolume)
    {
       m_fVolume = (float)iVolume;
       if ( m_player != null )
      	    m_player.setVolume(m_fVolume, m_fVolume);
    }
    
    public boolean setVoiceFile(Context context,  String sPathedFileName) 
    {
    	return setVoiceFile(context, sPathedFileName, true);

    }
    
    /**
     * Returns true only when the file exists under Utilities.FILE_PATH and prepares without an
     * exception; any exception is printed and gives false. The current word is stopped and the
     * player reset first, so loading always ends what was playing.
     */
    public boolean setVoiceFile(Context context,  String sPathedFileName, boolean bSpeedUp) 
    {
		if ( m_player == null ) 
			m_player = new MediaPlayer();	
		else
		{
			if (  m_player.isPlaying() ) 
				m_player.stop();
			m_player.reset();
		}
		
		String path = Utilities.FILE_PATH + sPathedFileName;
		if ( FileLib.isFileExsist(path) )   
		{
			m_bReadyToRead = false;
		   	try {
					m_player.setDataSource(path);

						// With Utilities.m_iReadSpeed of 1 no rate is applied, so playback keeps
						// the player's default speed.
						if ( bSpeedUp && Utilities.m_iReadSpeed != 1)
		    				m_player.setOnPreparedListener(preparedListener);
		    			else
		    				m_player.setOnPreparedListener(nullPreparedListener);
						
		    			// Synchronous prepare, so the file is ready before delayedRead calls
		    			// start.
		    			m_player.prepare();
		    			return true;
					
        	    } 
		   	catch (IllegalArgumentException e) 
  	    	{
  				e.printStackTrace();
  	    	} 
		   	catch (SecurityException e) 
  	    	{
  				e.printStackTrace();
  	    	} 
		   	catch (IllegalStateException e) 
  	    	{
  				e.printStackTrace();
  	    	} 
		   	catch (IOException e) 
  	    	{
  				e.printStackTrace();
  	    	} 
		   	
   		}
		else
    		return false;
		
		return false;
    }
    
    
    
    
    /**
     * Playback speed is set only from API 24 (N), the level from which the screens offer the speed
     * setting; on older versions, or if the player rejects the params, the rate is left unchanged.
     */
    public void setRate(float fRate) 
    {
        // Only the speed of the current playback params is changed; the other settings are kept.
        try {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
	                && m_player != null)
	        {
        		m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(fRate));
	        }
        }
        catch (Exception e) {
        
        }
    }
    
    /**
     * Every word shares word_audio_file.mp3, so each call overwrites the previous word's audio
     * before loading it into the player.
     */
    private String readAndSetVoiceFile(String sDBID) 
    {
    	
    	DataAccess dataObj = new DataAccess(m_context);
        // read the voice into the disk 
		dataObj.getVoiceData(sDBID, "word_audio_file.mp3");
		// read the voice from the disk
   		this.setVoiceFile(m_context, "word_audio_file.mp3");
   		return Utilities.FILE_PATH + "word_audio_file.mp3" ;
   	}
    
	/**
	 * Starts the list at nCurReadIndex, which must lie within the list: the list is copied, that
	 * entry is loaded and delayedRead is posted after 500 ms. No highlight is sent for this first
	 * entry.
	 */
	public void setArrayList(ArrayList<String> array, int iReadAllMode, int nCurReadIndex, boolean bPlayLoop, int iAudioDataType, DataPassListener dataObj)
	{
		m_bPlayLoop = bPlayLoop;
		m_iReadAllMode = iReadAllMode;
		m_iAudioDataType = iAudioDataType;
		mDataPassListener = dataObj;	
		// Reset before the early return, so a null or empty list leaves the service idle.
		m_nNextReadIndex = -1;
	
		if ( m_arrayReadIndex != null )
		{
			m_arrayReadIndex.clear();
			m_arrayReadIndex = null;		
		}
		
		if ( array == null || array.size() <= 0 )
			return;
		
		// A copy, so later changes to the caller's list do not affect the running sequence.
		m_arrayReadIndex = new ArrayList<String>(array);
		m_nNextReadIndex = nCurReadIndex;
    
		String strData = m_arrayReadIndex.get(nCurReadIndex);              
		String[] arrayItem;
		
		if ( strData.indexOf("^^") >= 0 )
			arrayItem = OtekLib.OtekStringSplit(strData, "^^");
		else
			arrayItem = OtekLib.OtekStringSplit(strData, ";;");
		
		String itemPath = arrayItem[0];  
		readAndSetVoiceFile(itemPath);
		 
		if ( mDelayedReadHandler != null )
		{
			mDelayedReadHandler.removeCallbacks(delayedRead);
		    mDelayedReadHandler = null;			
		}
		
		mDelayedReadHandler = new Handler();
		mDelayedReadHandler.postDelayed(delayedRead, 500);
	 
   	
	}
	
    public void setPlayLoop(boolean bLoop)
    {
    	m_bPlayLoop = bLoop;
    }
    
    public void setParentActive(boolean bActive)
    {
    	m_bParentIsActive = bActive;
    }
    
    /**
     * A pending delayedRead counts as playing, so the pause between words is reported as playback.
     */
    public boolean isPlaying()
    {
       if ( m_player == null )
    	   return false;    	 
       return m_player.isPlaying() || mDelayedReadHandler != null;
    }
    
	public void setAudioCompletionListener(OnCompletionListener listener )
	{
		if ( m_player != null )
		{
			m_player.setOnCompletionListener(listener);		
		}
	}

    /**
     * Toggles read-all: a running sequence (index 0 or more) is stopped; otherwise playback
     * restarts from entry 0 after 500 ms at read speed 1 and 700 ms at any other speed.
     */
    private void doClickReadAll()
    {
    	if ( m_nNextReadIndex >= 0 )
    	{
    		stopAllAudioActions();
    	}
    	else
    	{
    		stopAllAudioActions();
    		m_nNextReadIndex = 0;
    		// get the first word
			String str = m_arrayReadIndex.get(0);              
			String[] arrayItem;
			
			arrayItem = OtekLib.OtekStringSplit(str, ";;");
			
			String itemPath = arrayItem[0];  
			readAndSetVoiceFile(itemPath);
			
			if ( arrayItem.length > 1 )
		    {
			   String dbID  = arrayItem[1];
			  
		    }
		
			if ( mDelayedReadHandler != null )
			{
				mDelayedReadHandler.removeCallbacks(delayedRead);
			    mDelayedReadHandler = null;			
			}
			
			long timeDellay = 700;
	        if ( Utilities.m_iReadSpeed == 1 )
				 timeDellay = 500;
			
			mDelayedReadHandler = new Handler();
			mDelayedReadHandler.postDelayed(delayedRead, timeDellay);			
    		
    	}    	
    }
 
    /**
     * Cancels both pending starts, stops the player and sets the index to -1, so finishPlaying
     * ignores any later completion.
     */
    public void stopAllAudioActions()
    {
        if ( mDelayedReadHandler != null )
  		{
  		   mDelayedReadHandler.removeCallbacks(delayedRead);
  		   mDelayedReadHandler = null;			
  		}
        
        if ( mDelayedReadAllHandler != null )
        {
           mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
           mDelayedReadAllHandler = null;	
        }
        
        stopAudio();
        
        m_nNextReadIndex = -1;
    }
    
    /**
     * Acts only when m_bAdjustVolume is set; the saved level is raised to at least 5 before being
     * written back to the music stream, and the flag is cleared so it is restored once.
     */
    private void restoreVolume()
    {
    	if ( m_bAdjustVolume )
    	{
    		if ( m_iSaveVolumeLevel < 5 )
    			m_iSaveVolumeLevel = 5;
    		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE); 
    	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iSaveVolumeLevel, 0);  
    	    m_bAdjustVolume = false;
    	}
    }
    
    private void adjustVolume()
    {
    }
    
}
