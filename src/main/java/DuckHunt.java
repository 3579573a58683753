/*
 * Runs the game's start-up and menus. The constructor shows an animated loading canvas and starts
 * a thread that, with state 0, builds the commands and shows the splash. The first key or tap on
 * the splash calls startLoading, which sets state 1 and runs the same method again to load high
 * scores and stored settings, build the menu, the settings and name forms and the game canvas, and
 * then free the loading canvas. After that, commandAction sends menu choices to the game canvas or
 * the forms, and the game canvas calls updateAfterGame to return to the menu or ask for a
 * high-score name.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Main start point of execution for any MIDlet i.e. module load, initialise and run

public class DuckHunt extends MIDlet
                            implements Runnable, CommandListener {

    private Display display;

    private AnimatedCanvas   loadingCanvas;
    private AnimatedCanvas   splashCanvas;
    private DuckHuntCanvas   gameCanvas;
    private Command          exitCommand;
    private Command          selectCommand;
    private Command          continueCommand;
    private Command          backCommand;
    private Command          saveCommand;
    private SoundPlayer      soundPlayer;
    private List             mainMenu;
    /**
     * These labels are kept as fields because commandAction matches the selected item's text
     * against them, and the leading space is part of each label.
     */
    private String           aboutLabel = " About";
    private String           instructionsLabel = " Instructions";
    private Image            resumeIcon;
    private Form             settingsForm;
    private ChoiceGroup      difficultyGroup;
    private ChoiceGroup      soundGroup;
    /**
     * While these are false, the menu gets no extra Select or Exit command. It relies on the
     * implicit list's SELECT_COMMAND and on the " Exit" item.
     */
    private boolean          showSelect = false; // Turns select on and off
    private boolean          showExit = false;
    /**
     * Holds 0 until startLoading runs and 1 after that. run reads it to choose between the splash
     * phase and the full load.
     */
    private int              state = 0;
    /**
     * An index into the Easy, Medium and Hard choices, from 0 to 2, saved under game_difficulty.
     */
    private int              difficulty = 0;
    /**
     * An index into the On and Off choices, so 0 means sound on; it is saved under game_sound.
     */
    private int              soundSetting = 0;
    private HighScores       highScores;
    private Form             nameForm;
    private TextField        nameField;

    public DuckHunt() {
        this.soundPlayer = new SoundPlayer();

        // SoundPlayer passes this type to the media Manager with each resource, so the splash
        // sound is created as MP3.
        this.soundPlayer.contentType = "audio/mpeg";

        this.display = Display.getDisplay(this);

        // The sheet holds 12 frames, each 38 pixels wide, in 3 rows, so there are 4 frames per
        // row.
        this.loadingCanvas = new AnimatedCanvas("/loading.png", 38, 12, 0xFFFFFF, 3);
        this.loadingCanvas.setFullScreenMode(true);
        this.loadingCanvas.startAnimation();
        this.display.setCurrent(this.loadingCanvas);

        this.state = 0;

        // Runs run with state 0 off the constructor's thread, so the loading animation keeps
        // moving while the splash is prepared.
        Thread loadingThread = new Thread(this);
        loadingThread.start();
    }

    public void run() {
        if (this.state == 0) {
            // Commands
            this.selectCommand = new Command("Select", Command.OK, 0);
            this.exitCommand = new Command("Exit", Command.EXIT, 0);
            this.continueCommand = new Command("Continue", Command.OK, 0);
            this.saveCommand = new Command("Save", Command.OK, 0);
            this.backCommand = new Command("Back", Command.BACK, 0);

            // Create and show the splash canvas
            this.splashCanvas = new AnimatedCanvas("/splash.png");
            this.splashCanvas.setFullScreenMode(true);
            this.splashCanvas.midlet = this;
            this.soundPlayer.play("sounds/duck2.mp3");
            this.display.setCurrent(this.splashCanvas);

            // The rest of run waits for startLoading, which changes state and starts this method
            // again on a new thread.
            return;
        }

        // Destroy the splash canvas
        if (this.splashCanvas != null) {
            // The splash is released before the heavier loading below, so its image memory is
            // freed first.
            this.splashCanvas.releaseImage();
            this.splashCanvas = null;
            System.gc();
        }

        // Load the high-scores
        this.highScores = new HighScores();
        // Any failure while reading or parsing the stored scores is dropped, which leaves the
        // empty table created on the line above.
        try {
            if (RecordStoreUtil.hasRecord("game_scores")) {
                byte[] scores = RecordStoreUtil.loadRecord("game_scores");
                this.highScores.load(scores);
                System.out.println("Loaded high scores");
            }
        } catch (Exception ex) {
        }

        // Initialise the 'Well done' form for new high scores
        this.nameForm = new Form("Well Done!");
        this.nameForm.append("Well Done!\nYou've got a new\nhigh score.\n\n");
        // Names are limited to at most 6 characters.
        this.nameField = new TextField("Name: ", "", 6, TextField.ANY);
        this.nameForm.append(this.nameField);
        this.nameForm.addCommand(this.continueCommand);
        this.nameForm.setCommandListener(this);

        // Main menu list
        this.mainMenu = new List("Pub Fun Duck Shoot", List.IMPLICIT);

        this.mainMenu.append(" New Game", null);
        this.mainMenu.append(" High Scores", null);
        this.mainMenu.append(" Settings", null);
        this.mainMenu.append(this.instructionsLabel, null);
        this.mainMenu.append(this.aboutLabel, null);
        this.mainMenu.append(" Exit", null);

        if (this.showSelect) {
            this.mainMenu.addCommand(this.selectCommand);
        }
        if (this.showExit) {
            this.mainMenu.addCommand(this.exitCommand);
        }
        this.mainMenu.setCommandListener(this);

        // Sound settings form
        this.settingsForm = new Form("Sound");
        this.settingsForm.addCommand(this.saveCommand);
        this.settingsForm.addCommand(this.backCommand);
        if (this.showExit) {
            this.settingsForm.addCommand(this.exitCommand);
        }

        this.difficultyGroup = new ChoiceGroup("Difficulty", ChoiceGroup.EXCLUSIVE);
        this.difficultyGroup.append("Easy", null);
        this.difficultyGroup.append("Medium", null);
        this.difficultyGroup.append("Hard", null);
        this.settingsForm.append(this.difficultyGroup);

        this.soundGroup = new ChoiceGroup("In Game Sound", ChoiceGroup.EXCLUSIVE);
        this.soundGroup.append("On", null);
        this.soundGroup.append("Off", null);
        this.settingsForm.append(this.soundGroup);

        this.settingsForm.setCommandListener(this);

        // Create the canvas
        this.gameCanvas = new DuckHuntCanvas(this);

        // Load up the sound and difficulty settings
        try {
            // With no stored record, difficulty stays 0, which is Easy; readInt also gives 0 for a
            // record shorter than 4 bytes.
            if (RecordStoreUtil.hasRecord("game_difficulty")) {
                this.difficulty = RecordStoreUtil.readInt(RecordStoreUtil.loadRecord("game_difficulty"));
            }
            this.gameCanvas.setDifficulty(this.difficulty);
            // A stored index outside 0 to 2 makes this call throw. The catch below only prints the
            // error, and the sound setup after it is skipped.
            this.difficultyGroup.setSelectedIndex(this.difficulty, true);

            if (RecordStoreUtil.hasRecord("game_sound")) {
                this.soundSetting = RecordStoreUtil.readInt(RecordStoreUtil.loadRecord("game_sound"));
                // The canvas is told about sound only when a record exists; otherwise the On
                // choice is selected below without any call to the canvas.
                this.gameCanvas.setSoundEnabled(this.soundSetting);
            }
            this.soundGroup.setSelectedIndex(this.soundSetting, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Show the main menu
        this.display.setCurrent(this.mainMenu);

        // Destroy the loading canvas
        this.loadingCanvas.releaseImage();
        this.loadingCanvas = null;
        System.gc();
    }

    public void startApp() {
    }

    /**
     * Stops the running game when the app is ended, whether the platform ends it or one of the
     * Exit paths below does.
     */
    public void destroyApp(boolean unconditional) {
        if (this.gameCanvas != null) {
            this.gameCanvas.stopGame();
        }
    }

    public void pauseApp() {
    }

    /**
     * This is called when the game canvas hands control back. A name is only asked for on a
     * finished game whose score beats the lowest stored score and has not already been entered
     * (resetHighScoreDbPending). Otherwise a "Resume Game" entry is put at the top of the menu.
     */
    public final void updateAfterGame(DuckHuntCanvas canvas) {
        // Screens showing high scores or a message just go back to the menu. Example: with
        // gameOver set, a lowest stored score of 120 and a score of 150, the name form is shown. A
        // score of 100, or a game left before it ended, puts " Resume Game" at the top of the menu
        // instead.
        if (!canvas.showingHighScores && !canvas.showingMessage) {
            if (canvas.gameOver && (this.highScores.getLowestScore() < canvas.score) && !canvas.resetHighScoreDbPending) {
                this.nameField.setString("");
                this.display.setCurrent(this.nameForm);
            } else {
                // This check stops a second Resume entry from being inserted when one is already
                // at the top.
                if (! this.mainMenu.getString(0).equals(" Resume Game")) {
                    this.mainMenu.insert(0, " Resume Game", this.resumeIcon);
                }
                this.display.setCurrent(this.mainMenu);
            }
        } else {
            this.display.setCurrent(this.mainMenu);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Default exit command
        if (c == this.exitCommand) {
            // notifyDestroyed comes after destroyApp because the platform does not call destroyApp
            // itself once notifyDestroyed is used.
            destroyApp(false);
            notifyDestroyed();
        }

        // Splash screen continue command
        if (d == this.splashCanvas && c == this.continueCommand) {
            // The same step as a key on the splash, so it too starts only one loading pass.
            startLoading();
            return;
        }

        // Main menu command handling
        if (d == this.mainMenu) {
            // SELECT_COMMAND comes from the implicit list when an item is chosen; selectCommand
            // only arrives if showSelect added it.
            if (c == List.SELECT_COMMAND || c == this.selectCommand) {
                int itemSelected = this.mainMenu.getSelectedIndex();

                String str = mainMenu.getString(itemSelected);
                if (str.equals(" New Game")) {
                    // Start a new game
                    this.gameCanvas.clearPanel();
                    this.gameCanvas.startGame();
                    this.display.setCurrent(this.gameCanvas);
                    return;
                }

                if (str.equals(" High Scores")) {
                    // Load Hi Scores
                    this.gameCanvas.showHighScores(this.highScores);
                    this.display.setCurrent(this.gameCanvas);
                    return;
                }

                if (str.equals(" Resume Game")) {
                    // Re-start the current game
                    this.gameCanvas.resumeGame();
                    this.display.setCurrent(this.gameCanvas);
                    return;
                }

                if (str.equals(this.instructionsLabel)) {
                    // Show instructions in the game canvas
                    this.gameCanvas.clearPanel();
                    this.gameCanvas.showMessage("Is work getting you down? Is life treating you hard? Or are you just plain stressed out? Take it out on the cute ducks!!" +
                        "\n\nBefore you begin you'll need to select a difficulty level from the Settings menu, the default is Easy, but if you " +
                        "think you've got what it takes you can try Medium or even Difficult. The higher the level the more points you'll be " +
                        "able to get, but the harder the game will become. \n\nOnce you select 'New Game' you'll be put right into the thick " +
                        "of the action. Move the target using the joystick or the 2,4,6 and 8 keys and fire by pressing the joystick or 5. " +
                        "Ducks will appear from all around so make sure you keep your eyes peeled. When you've run out of ammunition press " +
                        "the '1' button to reload your rifle. You can't shoot while you're reloading, but you can still aim. Shooting ducks " +
                        "nearer to you will give you less points that the once further away, and if you take out a flying duck you'll be given " +
                        "a time extension so you can carry on the fun." +
                        "\n\nAt the end of the game you're given a points score and ranking based on your accuracy, which you can then " +
                        "add to the high score table.");
                    this.display.setCurrent(this.gameCanvas);
                    return;
                }

                if (str.equals(" Settings")) {
                    // Configure the difficulty and sound
                    this.gameCanvas.clearPanel();
                    this.display.setCurrent(this.settingsForm);
                    return;
                }

                if (str.equals(this.aboutLabel)) {
                    // About box
                    this.gameCanvas.clearPanel();
                    this.gameCanvas.showMessage("About Pub Fun Duck Shoot\n\nThis application is brought to you by Example Studio.\n\nFor more information visit www.studio.example or contact us on mobile@studio.example");
                    this.display.setCurrent(this.gameCanvas);
                    return;
                }

                if (str.equals(" Exit")) {
                    // Exit option
                    this.destroyApp(false);
                    this.notifyDestroyed();
                    return;
                }
            }
        }

        // Settings form commands
        if (d == this.settingsForm) {
            if (c == this.backCommand) {
                this.display.setCurrent(this.mainMenu);
                return;
            }

            if (c == this.saveCommand) {
                try {
                    // Only a changed difficulty is saved, and a change also removes Resume, so a
                    // game paused under the old difficulty is no longer offered. The sound choice
                    // is applied and saved on every Save.
                    if (this.difficultyGroup.getSelectedIndex() != this.difficulty) {
                        this.difficulty = this.difficultyGroup.getSelectedIndex();
                        this.gameCanvas.setDifficulty(this.difficulty);
                        RecordStoreUtil.saveInt(this.difficulty, "game_difficulty");

                        // The settings have been changed, hide the resume game option
                        if (this.mainMenu.getString(0).equals(" Resume Game")) {
                            this.mainMenu.delete(0);
                        }
                    }
                    this.soundSetting = this.soundGroup.getSelectedIndex();
                    this.gameCanvas.setSoundEnabled(this.soundSetting);
                    RecordStoreUtil.saveInt(this.soundSetting, "game_sound");
                } catch (Exception ex) {
                    // A failed save is only printed, and the menu is still shown. Values that were
                    // set before the failing save stay applied to the canvas.
                    ex.printStackTrace();
                }
                this.display.setCurrent(this.mainMenu);
                return;
            }
        }

        // High score well done command
        if (d == this.nameForm) {
            // A name made only of spaces counts as empty. The alert then returns to this form once
            // it is dismissed.
            if (this.nameField.getString().trim().length() > 0) {
                // resetHighScoreDbPending stops updateAfterGame from asking for the same score again.
                this.gameCanvas.resetHighScoreDbPending = true;
                // The name is stored untrimmed, together with the game's score and accuracy, and
                // the whole table is rewritten to game_scores. If that save fails, the score is
                // kept only in memory.
                this.highScores.add(this.nameField.getString(), this.gameCanvas.score,
                    this.gameCanvas.getAccuracy());
                try {
                    RecordStoreUtil.saveRecord(this.highScores.toBytes(), "game_scores");
                } catch (Exception ex) {
                }
                this.display.setCurrent(this.mainMenu);
            } else {
                this.display.setCurrent(new Alert("High Score", "You must enter a name for your high score.", null, AlertType.WARNING));
            }
            return;
        }
    }

    /**
     * This is called from the splash canvas on a key release or pointer press. It can be called
     * more than once, but only the first call starts the loading thread.
     */
    public final synchronized void startLoading() {
        if (this.state != 0) {
            return;
        }
        this.state = 1;
        // The loading canvas is shown again while run builds the menu. Its animation thread has
        // kept running since the constructor started it.
        this.display.setCurrent(this.loadingCanvas);
        Thread loadingThread = new Thread(this);
        loadingThread.start();
    }

}
