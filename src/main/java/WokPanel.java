/*
 * Runs and draws the player's wok for one race. Each update turns keys and track state into a pull
 * that sets the race speed and into a sideways offset that picks the sprite's pose and position.
 * Pull rises toward a target that stress lowers and boost raises. The curve position pushes the
 * offset outward, while steering tilt and centering push it back. An offset beyond 100 on either
 * side is a crash that stops the wok until it recovers, and after the finish the panel plays a
 * jingle and shows the result icon.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WokPanel extends GameLayer {
    private final int frameCount=7;
    private Image[] frames=new Image[frameCount];
    private Image[] crashFrames=new Image[2];
    private Image[] winFrames=new Image[2];
    private Image[] sparkleFrames=new Image[2];
    private Image speedupImage, qualiImage, missedImage;

    private int iconX=88, iconY=80;
    /**
     * Sector boundaries of the offset in falling order: sector k runs from thresholds[k] down to
     * thresholds[k+1] and uses frames[k], while frameX and frameY give the sprite position at each
     * boundary.
     */
    private int[] thresholds={101, 91, 71, 51, -50, -70, -90, -100};
    private int[] frameX = {50, 50, 56, 63, 113, 120, 126, 126};
    private int[] frameY = {160, 165, 179, 185, 185, 179, 165, 160};
    private int limit=9000;
    private int rate=2000;
    private int pull=0;
    private int offset=0;
    private int gain=70;
    private int tiltScale= 10;
    private int tilt=0;
    private int spare=100;
    private int stress=0;
    private int boost=0;
    private int timer=0;
    private int counter=0;
    /**
     * Starts far above 1000 so the sparkles stay hidden until a SCHNEEMANN_CRASH incident resets
     * it.
     */
    private int phase=100000;
    private boolean crashed=false;
    private boolean soundPlayed=false;
    private int[] limits={8000, 8500, 9000};
    private int[] rates={3000, 2500, 2000};
    private int[] gains={80, 75, 70};
    private int qualifyTime;
    private RaceTrack race;

    public WokPanel(RaceTrack targetRace, int wok, int time){
        race=targetRace;
        qualifyTime=time;
        for (int i=0; i<frameCount; i++){
            frames[i]=GraphicsTools.loadImage("/raab_"+i+".png");
        }
        crashFrames[0]=GraphicsTools.loadImage("/raab_crash.png");
        crashFrames[1]=GraphicsTools.loadImage("/raab_crash_f.png");
        winFrames[0]=GraphicsTools.loadImage("/raab_sieg.png");
        winFrames[1]=frames[3];
        sparkleFrames[0]=GraphicsTools.loadImage("/sterne.png");
        sparkleFrames[1]=GraphicsTools.loadImage("/sterne_f.png");
        speedupImage=GraphicsTools.loadImage("/speedup.png");
        qualiImage=GraphicsTools.loadImage("/quali.png");
        missedImage=GraphicsTools.loadImage("/verfehlt.png");
        // Wok must be 0 to 2; the first has the lowest top pull and slowest speed-up but pulls back
        // to the centre hardest.
        limit=limits[wok];
        rate=rates[wok];
        gain=gains[wok];
    }

    public void paint(Graphics gc){
        int i=0;
        // thresholds[0] is 101, above any clamped offset, so i ends at 1 or more and i-1 is a
        // valid index.
        while(offset<thresholds[i]){ //find the sector that contains the offset
            i++;
        }
        int inSectorOffset=thresholds[i-1]-offset;
        // Linear interpolation with 1000 as the fixed-point scale. For offset 0, i is 4 and
        // inSectorOffset is 51, so x = 63 + 50000/101*51/1000 = 63 + 495*51/1000 = 88 and y = 185,
        // the centre pose frames[3].
        int x=frameX[i-1]+(frameX[i]-frameX[i-1])*1000/(thresholds[i-1]-thresholds[i])*inSectorOffset/1000;
        int y=frameY[i-1]+(frameY[i]-frameY[i-1])*1000/(thresholds[i-1]-thresholds[i])*inSectorOffset/1000;
        if (crashed){
            int pic=0;
            if (offset>0) {
                pic=0;
            }
            else{
                pic=1;
            }
            gc.drawImage(crashFrames[pic], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if ((race.isFinished()) && (offset<70) && (race.getElapsedTime()<=qualifyTime)){
            int frame=timer%1000/(1000/winFrames.length);
            gc.drawImage(winFrames[frame], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            gc.drawImage(frames[i-1], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            // Sparkles show only in the centre sector, for 10 updates after phase is reset, and
            // change frame every 2 updates.
            if ((phase<1000) && (i==4)){
                int frame=(phase%400)/(400/sparkleFrames.length);
                gc.drawImage(sparkleFrames[frame], x, y-frames[3].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if ((race.isFinished()) && (timer>=1000)){
            if ((race.getTrackIndex()<3) && (race.getElapsedTime()<=qualifyTime)){
                gc.drawImage(qualiImage, iconX, iconY, Graphics.HCENTER | Graphics.TOP);
            }
            else if (race.getElapsedTime()>qualifyTime){
                gc.drawImage(missedImage, iconX, iconY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if ((boost>0) && (counter<1000)){
            gc.drawImage(speedupImage, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void update(){
        int keys;
        InputSource source=(InputSource) GameLoop.getCanvas();
        keys=source.consumePressedKeys();
        int held=source.getHeldKeys();
        // Recovery waits until pull has decayed to 0. It then needs counter above 1000, which
        // takes 11 more updates, and an unfinished race before the offset is reset.
        if ((crashed) && (pull==0)){
            counter+=100;
            if ((counter>1000) && (!race.isFinished())){
                crashed=false;
                offset=0;
                counter=0;
                soundPlayed=false;
            }
        }
        if (race.isFinished()){

            timer+=100;
            // soundPlayed is shared with the crash sound, so a race that finishes while the wok is
            // still crashed plays no jingle.
            if (!soundPlayed){
                if ((race.getElapsedTime()>qualifyTime)){
                    GameLoop.getEffects().playEffect(GameEffects.SAD_JINGLE);
                    soundPlayed=true;
                }
                else if (race.getTrackIndex()==3) {
                    GameLoop.getEffects().playEffect(GameEffects.HAPPY_JINGLE);
                    soundPlayed=true;
                }
                else{
                    GameLoop.getEffects().playEffect(GameEffects.HAPPY_JINGLE);
                    soundPlayed=true;
                }
            }
        }
        if (race.isStarted()){
            // Each update, pull moves by the gap times 100/rate when rising and by a thirtieth of
            // the gap when falling. For wok 2 starting from rest, the target 9000 gives 450 and
            // then 877.
            int targetPull=limit-stress+boost;
            if ((!race.isFinished()) && (!crashed)){
                pull+=(targetPull-pull)*100/((pull<targetPull)?rate:3000);
            }
            // Braking, finishing and crashing each take rate/10 off pull every update, after the
            // rise above, and pull is floored at 0.
            if (((keys & (1 << Canvas.DOWN))!=0) || ((held & (1 << Canvas.DOWN))!=0) || (race.isFinished()) || (crashed)){
                pull-=rate/10;
                if (pull<0){
                    pull=0;
                }
            }
            int incident=race.getLastStep();
            phase+=100;

            // Bit 0 of the incident is compared with the wok's side, and bit 1 chooses between a
            // full stop with sparkles and a boost of 1000. Side -1 matches neither value of bit 0,
            // and an incident of 0 is ignored.
            if ((incident!=0) && (!crashed) && (incident&1)==getSide()){
                if ((incident&2)==2){
                    pull=0;
                    boost=0;
                    counter=0;
                    phase=0;
                    GameLoop.getEffects().playEffect(GameEffects.SCHNEEMANN_CRASH);
                }
                else{
                    boost=1000;
                    GameLoop.getEffects().playEffect(GameEffects.OELKANNE_SOUND);
                }
            }

            // A boost lasts until counter passes 10000, which is 101 updates, and adds 1000 to the
            // pull target for that time.
            if (boost>0){
                counter+=100;
                if (counter>10000){
                    boost=0;
                    counter=0;
                }
            }

            int position=race.getPosition();
            // Outward drift grows with the square of position and with pull; centering pulls the
            // offset back toward zero.
            int drift=sign(position)*position*position*pull/750000;
            // Position 50 with pull 9000 gives a drift of 2500*9000/750000 = 30, and offset 50
            // with gain 70 gives a centering of 2500*70/10000 = 17. The drift product stays within
            // int range only while position squared times pull is below 2^31.
            int centering=sign(offset)*(offset*offset*gain)/10000;
            if ((!race.isFinished()) && (!crashed)){
                // Holding right and left together cancels out; with neither held, tilt steps back
                // toward 0 by 1 per update, and it stays within -10 to 10.
                if (((keys&(1 << Canvas.RIGHT))!=0) || ((held&(1 << Canvas.RIGHT))!=0)){
                    tilt++;
                }
                else {
                    if (tilt>0) tilt--;
                }
                if (((keys&(1 << Canvas.LEFT))!=0) || ((held&(1 << Canvas.LEFT))!=0)){
                    tilt--;
                }
                else {
                    if (tilt<0) tilt++;
                }
                if (tilt>10){
                    tilt=10;
                }
                else if (tilt<-10){
                    tilt=-10;
                }
            }
            else{
                tilt=0;
            }

            int effectivePull=drift-centering-tilt*tiltScale;
            // Each tilt step shifts the pull by tiltScale. With drift 30, centering 17 and no
            // tilt, the offset grows by 13/6 = 2.
            offset+=effectivePull/6;
            // stress feeds the next update's pull target, so sharp corrections and lagging behind
            // the curve position both slow the wok.
            stress=Math.abs(effectivePull)*10;
            if (Math.abs(offset)<Math.abs(position)){
                stress+=Math.abs(position-offset)/3;
            }
            // Speed is pull/20, so a pull of 9000 sets a speed of 450.
            race.setSpeed(pull*500/10000);
            if (Math.abs(offset)>100){
                crashed=true;
                boost=0;
                counter=0;
                if (!soundPlayed) {
                    GameLoop.getEffects().playEffect(GameEffects.CRASH_SOUND);
                    soundPlayed=true;
                }
            }

            if (crashed){
                if (Math.abs(offset)>100){
                    offset=sign(offset)*100;
                }
                else if (Math.abs(offset)<50){
                    offset=sign(offset)*50;
                }
            }
        }
    }

    //returns 0 while running, 1 if finished within the time, 2 if the time was missed
    public int getSelection(){
        if (timer>=4000){
            return (race.getElapsedTime()<=qualifyTime)?1:2;
        }
        else{
            return 0;
        }
    }

    public boolean isCrashed(){
        return crashed;
    }

    public int getSide(){
        // Side 0 covers offsets -9 to 69 and side 1 covers -69 to -10; for example, offset 5 gives
        // 0, -20 gives 1 and 80 gives -1.
        if ((offset>-10) && (offset<70)){
            return 0;
        }
        else if ((offset<10) && (offset>-70)){
            return 1;
        }
        else
            return -1;
    }

    private int sign(int in){
        if (in<0){
            return -1;
        }
        else if (in>0){
            return 1;
        }
        else{
            return 0;
        }
    }
}
