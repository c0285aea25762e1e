/*
 * Draws a heads-up display over the race: border images, a face image, the speed as a two-digit
 * percentage, a bar that grows with speed and a blinking lamp near top speed. update() treats each
 * call as 100 ms, moving lampTimer, faceTimer and crashTimer by that amount. It sets speedPercent,
 * lampIndex and faceState, which paint() only reads. chooseFaceState() compares the finish time,
 * actual or projected from the remaining frames and the speed, with qualifyTime to pick the happy,
 * grim or depressed face.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dashboard extends GameLayer
{
  private final int happyState = 0;
  private final int depressedState = 1;
  private final int grimState = 2;
  private final int shockState = 3;
  private final int drunkState = 4;
  private Image leftBorderImage;
  private Image rightBorderImage;
  private Image barImage;
  private Image[] lampImages = new Image[2];
  private Image[] faceImages = new Image[5];
  private Image[] digitImages = new Image[10];

  private RaceTrack race;
  private WokPanel wok;

  private int tensX = 150;
  private int tensY = 184;
  private int onesX = 163;
  private int onesY = 184;
  private int barX = 131;
  private int barY = 206;
  private int lampX = 147;
  private int lampY = 172;
  private int faceX = 6;
  private int faceYOffset = 1;

  private int screenWidth;
  private int screenHeight;
  private int speedPercent;
  private int lampIndex = -1;
  private int lampTimer = 0;
  private int faceState = 0;
  private int faceTimer = 0;
  private int crashTimer = 0;

  private int qualifyTime;

  private final int speedStep = 7;
  private final int faceStateCount = 4;

  private final int lampBlinkMs = 250;

  public Dashboard(RaceTrack race, WokPanel wok, int qualifyTime)
  {
    this.race = race;
    this.wok = wok;
    this.qualifyTime = qualifyTime;
    leftBorderImage = GraphicsTools.loadImage("/left.png");
    rightBorderImage = GraphicsTools.loadImage("/right.png");
    barImage = GraphicsTools.loadImage("/bar.png");
    lampImages[0] = GraphicsTools.loadImage("/lampe_1.png");
    lampImages[1] = GraphicsTools.loadImage("/lampe_2.png");
    faceImages[0] = GraphicsTools.loadImage("/happy.png");
    faceImages[1] = GraphicsTools.loadImage("/deprimiert.png");
    faceImages[2] = GraphicsTools.loadImage("/verbissen.png");
    faceImages[3] = GraphicsTools.loadImage("/schock.png");
    faceImages[4] = GraphicsTools.loadImage("/rausch.png");
    for (int i=0; i<10; i++)
    {
      digitImages[i] = GraphicsTools.loadImage("/" + i + ".png");
    }
    screenWidth = GameLoop.getCanvas().getWidth();
    screenHeight = GameLoop.getCanvas().getHeight();
  }

  public void paint(Graphics g)
  {

    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    g.drawImage(leftBorderImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(rightBorderImage, screenWidth, screenHeight,
              Graphics.BOTTOM | Graphics.RIGHT);

    g.drawImage(faceImages[faceState], faceX, screenHeight - faceYOffset,
              Graphics.BOTTOM | Graphics.LEFT);

    // Tens and ones digits of speedPercent, so 73 shows digit images 7 and 3.
    g.drawImage(digitImages[speedPercent/10], tensX, tensY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(digitImages[speedPercent %10], onesX, onesY, Graphics.TOP | Graphics.LEFT);

    int displaySteps = speedPercent / 10;
    // The clip exposes only the bottom 4 pixels of the bar per tens step, so speedPercent 73 shows
    // 28 pixels above barY.
    g.setClip(barX, barY - displaySteps * 4, barImage.getWidth(), displaySteps * 4);
    g.drawImage(barImage, barX, barY, Graphics.BOTTOM | Graphics.LEFT);

    // The clip is restored before the lamp is drawn so the lamp is not cut off by the bar's clip.
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

    if (lampIndex != -1)
      g.drawImage(lampImages[lampIndex], lampX, lampY, Graphics.BOTTOM | Graphics.HCENTER);
  }


  public void update()
  {
    // Speed is scaled so that 500 maps to 100 percent, so a speed of 460 gives 92.
    speedPercent = 100 * race.getSpeed() / 500;
    // The lamp switches on above 90 and off below 88, so values of 88 to 90 keep the current state
    // and the lamp does not flicker at the threshold.
    if (speedPercent > 90 && lampIndex == -1)
    {
      lampIndex = 0;
      lampTimer = lampBlinkMs;
      faceState = drunkState;
    }
    else if (speedPercent < 88)
    {
      lampIndex = -1;
      if (faceState == drunkState)
      {
        faceState = chooseFaceState();
        faceTimer = 0;
      }
    }
    if (lampIndex != -1)
    {
      // Starting at 250 and losing 100 per tick, the timer goes 150, 50, -50, so the lamp image
      // flips every third tick.
      lampTimer -= 100;
      if (lampTimer < 0)
      {
        lampTimer = lampBlinkMs;
        lampIndex = (lampIndex + 1) & 1;
      }
    }
    faceTimer += 100;
    int iceFrame = race.findFlaggedFrame();
    // nur anzeigen, ob geschafft oder nicht
    if (race.isFinished())
    {
      faceState = chooseFaceState();
    }
    else if (wok.isCrashed())
    {
      // Shock for the first 2 s after the wok crashes, then depressed.
      if (crashTimer < 2000)
        faceState = shockState;
      else
        faceState = depressedState;
      crashTimer += 100;
    }
    else if (iceFrame != 0 && wok.getSide() == (iceFrame & 1))
    {
      faceState = shockState;
      faceTimer = 10000;
    }
    else if (faceState < drunkState && faceTimer >= 5000)
    {
      faceState = chooseFaceState();
      faceTimer = 0;
    }
  }

  int chooseFaceState()
  {
    int state = happyState;
    int length = race.getTrackLength();
    int frame = race.getFrame();
    int time = race.getElapsedTime();
    int speed = race.getSpeed();

    // The first 5 seconds of a race show the happy face.
    if (time < 5000)
      return state;

    if (race.isFinished())
    {
      // Finished: within qualifyTime is happy, up to 2000 ms over is grim, more is depressed.
      if (time <= qualifyTime)
        state = happyState;
      else if (time <= qualifyTime + 2000)
        state = grimState;
      else
        state = depressedState;
    }
    else
    {
      // Projects the finish time as elapsed time plus remaining frames times 100000 / speed. For
      // example, 400 frames left at speed 400 adds 100000 ms. A stopped wok adds a flat 60000 ms.
      if (speed > 0)
        time += (length - frame) * 100 * 1000 / race.getSpeed();
      else
        time += 60000;
      if (time > qualifyTime + 5000)
        state = depressedState;
      else if (time > qualifyTime + 2000)
        state = grimState;
    }
    return state;
  }
}
