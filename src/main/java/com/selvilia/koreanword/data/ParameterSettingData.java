/*
 * Holds playback and display settings: translation language, font size, play speed and three
 * play-mode flags behind get_/set_ accessors, plus public repeat counts and a delay. There is no
 * constructor, so every field starts at Java's default, 0 or false, until it is set.
 */
package com.selvilia.koreanword.data;

public class ParameterSettingData {
    private int m_iTransLanguage, m_iFontSize, m_iPlaySpeed;
    private boolean m_bAutoPlayNext, m_bAutoRecyclePlay, m_bBackgroundPlay;

    /**
     * These counters and the delay have no accessors and are read and written directly; no unit
     * for readAllTimeDelay is fixed by this class.
     */
    public int iUnitReadingTimes, iWordSentReadingTimes;
    public long readAllTimeDelay;

    public boolean get_bBackgroundPlay() { return m_bBackgroundPlay; }
    public void set_bBackgroundPlay(boolean bBackgroundPlay) { m_bBackgroundPlay = bBackgroundPlay; }

    public boolean get_bAutoRecyclePlay() { return m_bAutoRecyclePlay; }
    public void set_bAutoRecyclePlay(boolean bAutoRecyclePlay) { m_bAutoRecyclePlay = bAutoRecyclePlay; }

    public boolean get_bAutoPlayNext() { return m_bAutoPlayNext; }
    public void set_bAutoPlayNext(boolean bAutoPlayNext) { m_bAutoPlayNext = bAutoPlayNext; }

    public int get_iPlaySpeed() { return m_iPlaySpeed; }
    public void set_iPlaySpeed(int iPlaySpeed) { m_iPlaySpeed = iPlaySpeed; }

    public int get_iTransLanguage() { return m_iTransLanguage; }
    public void set_iTransLanguage(int iTransLanguage) { m_iTransLanguage = iTransLanguage; }

    public int get_iFontSize() { return m_iFontSize; }
    public void set_iFontSize(int iFontSize) { m_iFontSize = iFontSize; }
}
