/*
 * Plays one MIDI sound effect at a time through MMAPI players and uses priorities to decide which
 * one to keep. The constructor builds a realized player for each effect id from resourceNames, so
 * index i of that array is the sound for id i. If any step throws, ready stays false and
 * playEffect does nothing. playEffect asks findStartedPlayer for the sound now playing, which also
 * frees idle players that are prefetched only on demand. It starts the new sound only when nothing
 * is playing or the new one outranks the current one, and pause stops and rewinds the playing
 * effect.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's MIDI sound effects via MMAPI
public class MMAPIGameEffects extends GameEffects{
    private boolean paused = true;
    private boolean ready = false;
    private Player[] players;
    private int[] priorities;
    private Player musicPlayer;
    private boolean interruptible = false;
    private boolean musicActive = false;
    private String[] resourceNames={"/wok_crash.mid", "/wok_jingle_happy.mid", "/wok_jingle_sad.mid",
                                    "/wok_superjingle.mid", "/wok_splashscreen.mid", "/wok_ampelv2.mid",
                                    "/wok_schneemanncrash.mid", "/wok_oelkanne.mid"};
    /**
     * Entries marked true are prefetched at startup; the others are prefetched when played and
     * freed again while idle.
     */
    private boolean[] prefetchAtStart={true, true, false, false, true, true, true, true};

    public MMAPIGameEffects(){
        ready=initPlayers(false);
    }

    /**
     * Builds a player per sound, prefetching the marked ones, and sets priorities; a higher
     * priority may cut off a lower one that is playing.
     */
    private boolean initPlayers(boolean immediateStop){
        Player player;
        interruptible=immediateStop;
        players=new Player[SOUND_COUNT];
        priorities=new int[SOUND_COUNT];
        player=null;
        int i=0;
        try{
            // A failure on any resource jumps to the catch with the array only partly filled and
            // the priorities unset, and the method returns false.
            for(i=0;i<SOUND_COUNT;i++){
                player = Manager.createPlayer(getClass().getResourceAsStream(resourceNames[i]), "audio/midi");
                player.realize();
                if (prefetchAtStart[i]){
                     player.prefetch();
                }
                players[i]=player;
            }
            // Ranks run from 0 to 4: HAPPY_JINGLE at 0 can never interrupt anything, and nothing
            // can cut off a sound ranked 4.
            priorities[HAPPY_JINGLE]=0;
            priorities[SAD_JINGLE]=3;
            priorities[SUPER_JINGLE]=3;
            priorities[SPLASH_SOUND]=4;
            priorities[AMPEL_SOUND]=4;
            priorities[CRASH_SOUND]=4;
            priorities[OELKANNE_SOUND]=3;
            priorities[SCHNEEMANN_CRASH]=3;
            return true;
        }
        catch(Exception e){
        }
        return false;

    }

    public void playEffect(int id){
        // Requests are dropped while sound is off, after a failed setup, or for ids outside 0 to
        // SOUND_COUNT-1.
        if((SoundSettings.isEnabled()) && (ready) && (id>=0) && (id<SOUND_COUNT)){
            if(!interruptible){
                try{
                    int playerId=findStartedPlayer();
                    if(playerId==-1){
                        players[id].setMediaTime(0L);
                        // An on-demand sound may have been deallocated by findStartedPlayer, so it
                        // is prefetched again before it starts.
                        if (!prefetchAtStart[id]) {
                            players[id].prefetch();
                        }
                        players[id].start();
                    } else if (priorities[playerId]<priorities[id]) {
                        // Only a strictly higher rank takes over: CRASH_SOUND (4) stops a playing
                        // HAPPY_JINGLE (0), while HAPPY_JINGLE requested during CRASH_SOUND, or
                        // any sound of equal rank, is dropped.
                        players[playerId].stop();
                        // The interrupted player is rewound so that a later play starts from the
                        // beginning.
                        players[playerId].setMediaTime(0L);
                        if (!prefetchAtStart[id]) {
                            players[id].prefetch();
                        }
                        players[id].setMediaTime(0L);
                        players[id].start();
                    }
                }
                catch(Exception e){
                }
            }
            else {
                if (players[id]!=null){
                    try{
                        stopEffects();
                        int playerId=findStartedPlayer();
                        if(playerId==-1){
                            players[id].setMediaTime(0L);
                            players[id].start();
                        } else if (priorities[playerId]<priorities[id]) {
                            players[playerId].stop();
                            players[playerId].setMediaTime(0L);
                            players[id].setMediaTime(0L);
                            players[id].start();
                        }
                    }
                    catch(Exception e){
                    }
                }
            }
        }
    }

    public void pause(){
        setPaused(true);
        try{
            int playerId;
            // Only the first started player is found, which matches playEffect's rule of one
            // effect at a time.
            playerId=findStartedPlayer();
            if (playerId != -1) {
                players[playerId].stop();
                players[playerId].setMediaTime(0L);
            }
            if((interruptible) && (musicActive)) {
                musicPlayer.stop();
            }
        }
        catch(Exception e){
        }

    }

    public void resume(){
        setPaused(false);
        // Effects are not restarted on resume; only the music player is, and only when it is in
        // the PREFETCHED state.
        if((interruptible) && (ready)){
            try{
                if((musicActive) && (musicPlayer.getState()==Player.PREFETCHED)) {
                    musicPlayer.start();
                }
            }
            catch(Exception e){
            }
        }
    }

    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Returns the first started player, or -1; along the way frees prefetched resources of
     * players not prefetched at start that are idle.
     */
    private int findStartedPlayer(){
        // The loop returns at the first started player, so idle on-demand players after it are not
        // freed on that call.
        for(int i=0;i<SOUND_COUNT;i++){
            if((players[i]!=null) && (players[i].getState()==Player.STARTED)){
                return i;
            }
            if((players[i]!=null) && (players[i].getState()==Player.PREFETCHED) && (!prefetchAtStart[i])){
                players[i].deallocate();
            }
        }
        return -1;
    }
}
