package app.game;

import android.widget.SeekBar;

/**
 * Stores the rank bar's value in the rank bits of my flags; the computer players' pace follows
 * it.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so setProgress from code writes the rank too. Only my seat's
        // rank bits change.
        GameUi.playerFlags[GameUi.mePlayer] = GameUi.setBitField(GameUi.playerFlags[GameUi.mePlayer],
                GameUi.PLAYER_RANK_MASK, progress, GameUi.PLAYER_RANK_SHIFT);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
