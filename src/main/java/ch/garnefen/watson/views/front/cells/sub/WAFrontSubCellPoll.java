/*
 * Draws a poll as two full-size layers placed on top of each other: a question form and an
 * analysis view with one result bar per answer. setData binds the poll, shows one layer according
 * to userHasVoted, rebuilds both answer lists and computes the percentages and bar lengths.
 * Choosing an answer selects only that button and grows the vote button once. Voting checks the
 * selection and the login state through the controller, submits the vote and fades the analysis
 * layer in over the form.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementPoll;
import ch.garnefen.watson.model.vo.WAVoElementPollAnswer;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.ResizeRelativeLayoutAnimation;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.customViews.WAButton;
import ch.garnefen.watson.views.customViews.WACustomButton;
import ch.garnefen.watson.views.customViews.WADottedLine;
import ch.garnefen.watson.views.customViews.WAPollAnalysisItem;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

public class WAFrontSubCellPoll extends RelativeLayout implements WAFrontCell.WAICell, android.view.View.OnClickListener
{
	private RelativeLayout _questionHolder;
	private WAButton _btnVote;
	private LinearLayout _answers;
	private LinearLayout _answersB;
	private TextView _question;
	private WADottedLine _line;
	private RelativeLayout _analysisHolder;
	private TextView _questionB;

	private TextView _title;

	/**
	 * Duration in milliseconds, shared by the vote button resize and the analysis fade-in.
	 */
	private static final int animationDuration = 400;

	private WAVoElementPoll _vo;

	/**
	 * Set by the first answer selection after setData, so the vote button grows only once per
	 * bind.
	 */
	private boolean _selected;

	private WAController _controller;
	private Activity _activity;

	private WeakReference<WACellTouchDelegate> weakDelegate;

	public WAFrontSubCellPoll(Activity activity) {
		super(activity);

		this._activity = activity;

		// Without a DDViewController the controller stays null, and onVote then does nothing once
		// an answer is chosen.
		if (activity instanceof DDViewController) {
			this._controller = ((DDViewController) activity).getController();
		}

		int marginV = DDUtils.dpToPxRounded(10);
		int marginH = DDUtils.dpToPxRounded(15);

		RelativeLayout.LayoutParams lpQuestionHolder = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		_questionHolder = new RelativeLayout(activity);
		_questionHolder.setId(DDUtils.generateViewId());
		_questionHolder.setLayoutParams(lpQuestionHolder);
		this.addView(_questionHolder);

		RelativeLayout.LayoutParams lpVote = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The form is built upward from the bottom: vote button at the bottom, answers above it,
		// dotted line above the answers, question above the line and title above the question.
		lpVote.setMargins(DDUtils.dpToPxRounded(41), DDUtils.dpToPxRounded(3), marginH, marginV);
		lpVote.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		_btnVote = new WAButton(activity);
		_btnVote.setId(DDUtils.generateViewId());
		_btnVote.setLayoutParams(lpVote);
		_btnVote.setOutlineColor(android.graphics.Color.DKGRAY);
		_btnVote.setStrokeWidth(DDUtils.dpToPxRounded(2));
		_btnVote.setPadding(DDUtils.dpToPxRounded(10), 0, DDUtils.dpToPxRounded(10), 0);
		_btnVote.setTypeface(Skin.FontGudeaBold());
		_btnVote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f);
		_btnVote.setText(Translate.translate("vote"));

		_btnVote.setOnClickListener(this);
		_questionHolder.addView(_btnVote);

		RelativeLayout.LayoutParams lpAnswers = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpAnswers.addRule(RelativeLayout.ABOVE, _btnVote.getId());

		_answers = new LinearLayout(activity);
		_answers.setId(DDUtils.generateViewId());
		_answers.setLayoutParams(lpAnswers);
		_answers.setOrientation(LinearLayout.VERTICAL);
		_questionHolder.addView(_answers);

		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DDUtils.dpToPx(2).intValue());
		lpLine.addRule(RelativeLayout.ABOVE, _answers.getId());
		lpLine.setMargins(0, 0, 0, marginV);

		_line = new WADottedLine(activity);
		_line.setId(DDUtils.generateViewId());
		_line.setLayoutParams(lpLine);
		_questionHolder.addView(_line);

		RelativeLayout.LayoutParams lpQuestion = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpQuestion.setMargins(marginH, DDUtils.dpToPxRounded(3), marginH, marginV);
		lpQuestion.addRule(RelativeLayout.ABOVE, _line.getId());

		_question = new TextView(activity);
		_question.setId(DDUtils.generateViewId());
		_question.setLayoutParams(lpQuestion);
		_question.setTypeface(Skin.FontItalic());
		_question.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		_questionHolder.addView(_question);

		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpTitle.setMargins(marginH, 0, 0, 0);
		lpTitle.addRule(RelativeLayout.ABOVE, _question.getId());

		_title = new TextView(activity);
		_title.setId(DDUtils.generateViewId());
		_title.setLayoutParams(lpTitle);
		_title.setTypeface(Skin.FontGudea());
		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		_questionHolder.addView(_title);

		RelativeLayout.LayoutParams lpAnalysisHolder = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Added after the question layer, so it draws on top of it; visibility alone decides which
		// layer is seen.
		_analysisHolder = new RelativeLayout(activity);
		_analysisHolder.setId(DDUtils.generateViewId());
		_analysisHolder.setLayoutParams(lpAnalysisHolder);
		this.addView(_analysisHolder);

		RelativeLayout.LayoutParams lpAnswersB = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpAnswersB.setMargins(marginH, marginV, marginH, 0);
		// Result rows sit at the bottom and the repeated question sits above them.
		lpAnswersB.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		_answersB = new LinearLayout(activity);
		_answersB.setId(DDUtils.generateViewId());
		_answersB.setLayoutParams(lpAnswersB);
		_answersB.setOrientation(LinearLayout.VERTICAL);
		_analysisHolder.addView(_answersB);

		RelativeLayout.LayoutParams lpQuestionB = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpQuestionB.setMargins(marginH, marginV, marginH, marginV);
		lpQuestionB.addRule(RelativeLayout.ABOVE, _answersB.getId());

		_questionB = new TextView(activity);
		_questionB.setId(DDUtils.generateViewId());
		_questionB.setLayoutParams(lpQuestionB);
		_questionB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		_analysisHolder.addView(_questionB);
	}

	public void setData(Object data, WACellTouchDelegate delegate)
	{
		// Unlike a same-instance check, this rebinds on every call, which also resets the
		// selection and the answer rows.
		if (data != null && data instanceof WAVoElementPoll) {

			_vo = (WAVoElementPoll) data;

			_questionHolder.setBackgroundColor(_vo.backgroundColor);

			_analysisHolder.setBackgroundColor(_vo.backgroundColor);

			_line.setLineColor(_vo.textColor);
			_line.invalidate();

			_selected = false;
			// Setting WRAP_CONTENT again undoes the fixed size left behind by the resize animation
			// in onSelectAnswer.
			ViewGroup.LayoutParams lp = _btnVote.getLayoutParams();
			if (lp != null) {
				lp.width = LayoutParams.WRAP_CONTENT;
				lp.height = LayoutParams.WRAP_CONTENT;
			}
			_btnVote.setBackgroundColor(_vo.textColor);
			_btnVote.setTextColor(_vo.backgroundColor);
			_btnVote.invalidate();

			// Replaces the 26dp text size set in the constructor.
			setVoteButtonSize(22);

			// These defaults apply when the delegate is null or its mode matches no case. fontSize
			// sets the form question, and answerFontSize sets the analysis question.
			float fontSize = 16.0f, answerFontSize = 18.0f;

			if (delegate != null) {
				switch (delegate.getDisplayMode()) {
					case WA_DISPLAY_MODE_DESKTOP:
						fontSize = 28.0f;
						answerFontSize = 20.0f;
						break;

					case WA_DISPLAY_MODE_TABLET:
						fontSize = 16.0f;
						answerFontSize = 12.0f;
						break;

					case WA_DISPLAY_MODE_MOBILE:
						fontSize = 18.0f;
						answerFontSize = 14.0f;
						break;

					default:
						break;
				}
			}

			_question.setTextColor(_vo.textColor);
			_question.setText(_vo.question);
			_question.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

			_questionB.setTextColor(_vo.textColor);
			_questionB.setText(_vo.question);
			_questionB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, answerFontSize);

			_title.setTextColor(_vo.textColor);
			_title.setText(Translate.translate("poll").toUpperCase());

			if (_vo.userHasVoted) {
				_analysisHolder.setVisibility(View.VISIBLE);
				_questionHolder.setVisibility(View.INVISIBLE);
			} else {
				_analysisHolder.setVisibility(View.INVISIBLE);
				_questionHolder.setVisibility(View.VISIBLE);
			}

			// Both lists are emptied here, so deleteCount below is never positive and every row is
			// created anew.
			destroy();

			if (_vo.answers.size() > 0) {
				int deleteCount = _answers.getChildCount() - _vo.answers.size();

				for (int i=0; i<deleteCount; i++) {
					_answers.removeViewAt(0);
					_answersB.removeViewAt(0);
				}

				float totalScore = 0;
				float biggestScore = 0;

				for (WAVoElementPollAnswer voAnswer : _vo.answers) {

					totalScore += voAnswer.score;
					biggestScore = Math.max(biggestScore, voAnswer.score);
				}

				int total = 0;
				int i = 0;

				for (WAVoElementPollAnswer voAnswer : _vo.answers) {
					// Each percent is rounded on its own, and the last answer takes up the
					// rounding error so the total is 100. For example, scores 1, 1, 1 give 33, 33,
					// 33 (total 99), and the last one becomes 34. When the total score is 0, every
					// answer gets 0 and nothing is corrected.
					voAnswer.calculatedPercent = totalScore > 0 ? Math.round((float)100 / totalScore * voAnswer.score) : 0;
					total += voAnswer.calculatedPercent;

					i ++;

					if (_vo.answers.size() == i && totalScore > 0) {
						voAnswer.calculatedPercent += 100 - total;
					}
				}

				i = 0;
				for (WAVoElementPollAnswer voAnswer : _vo.answers) {
					float barPercent = 0;

					if (biggestScore > 0) {
						// Bars are scaled against the top score rather than the total. For
						// example, scores 2, 5, 10 give bars of 20, 50 and 100.
						barPercent = (float)100 / biggestScore * voAnswer.score;
					}

					// Every child is expected to be a WAPollAnalysisItem; past the end getChildAt
					// returns null and a new item is appended.
					WAPollAnalysisItem item = (WAPollAnalysisItem)_answersB.getChildAt(i);

					if (item == null) {
						item = new WAPollAnalysisItem(_activity);
						item.setId(DDUtils.generateViewId());
						_answersB.addView(item);
					}

					item.setContent(barPercent, String.valueOf(voAnswer.calculatedPercent) + "%", _vo.textColor, _vo.backgroundColor, voAnswer.answer);
					_answersB.requestLayout();

					WACustomButton answer = (WACustomButton)_answers.getChildAt(i);

					if (answer == null) {
						answer = new WACustomButton(_activity);
						answer.setId(DDUtils.generateViewId());
						_answers.addView(answer);
					}

					// The answer object is stored on its button, and getSelectedId reads the
					// answerId from it.
					answer.data = voAnswer;
					answer.setTitleColor(_vo.textColor, WACustomButton.STATE_NORMAL);
					answer.setTitleColor(_vo.textColorSelected, WACustomButton.STATE_SELECTED);
					answer.setImage(R.drawable.btn_radio, WACustomButton.STATE_NORMAL);
					answer.setImage(R.drawable.btn_radio_selected, WACustomButton.STATE_SELECTED);
					answer.getTitleLabel().setText(voAnswer.answer);
					answer.getTitleLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

					answer.setSelected(false);
					answer.setOnClickListener(this);

					i ++;
				}
			}
		} else if (data != _vo) {
			_title.setText("");
			_question.setText("");
		}

		// Replaced on every call, even when the data was rejected.
		weakDelegate =  new WeakReference<WACellTouchDelegate>(delegate);
	}

	public void unsetData()
	{
	}

	public void setVoClusterCell(WAVoClusterCell voCell, int width, int height)
	{
	}

	private void setVoteButtonSize(int size)
	{
		_btnVote.setTypeface(Skin.FontGudeaBold());
		_btnVote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public int getSelectedId()
	{
		// Returns the answerId of the first selected button, or -1 when none is selected; onVote
		// treats any negative value as no selection.
		int answerId = -1;

		for (int i=0; i<_answers.getChildCount(); i++) {
			WACustomButton subview = (WACustomButton)_answers.getChildAt(i);

			if (subview != null) {
				if (subview.isSelected()) {
					WAVoElementPollAnswer answer = (WAVoElementPollAnswer)subview.data;

					answerId = answer.answerId;
					break;
				}
			}
		}
		return answerId;
	}

	private void destroy()
	{
		_answers.removeAllViews();
		_answersB.removeAllViews();
	}

	private void onVote()
	{
		int selectedId = getSelectedId();

		if (selectedId < 0) {
			DDUtils.makeAlert(_activity, Translate.translate("please choose an answer"));
		} else {
			if (_controller != null && _vo != null) {
				// Checks run in order: first the try-out restriction, then the login requirement,
				// and only then is the vote submitted.
				if (_controller.isTryOutUser() && _vo.requiresUserLogin) {
					DDUtils.makeAlert(_activity, Translate.translate("tryout phase alert"));
					return;
				}

				if (!_controller.isLoggedIn() && _vo.requiresUserLogin) {
					WACellTouchDelegate delegate = weakDelegate.get();
					if (delegate != null) {
						delegate.openDashBoard(Translate.translate("session_fallback_txt_poll"));
					}
					return;
				}

				_controller.pollVote(_vo, selectedId);
				// Set locally so that a later setData with this same object shows the analysis
				// layer instead of the form.
				_vo.userHasVoted = true;

				// The analysis layer is shown before the fade so it fades in over the form; the
				// form is hidden only when the animation ends.
				_analysisHolder.setVisibility(View.VISIBLE);

				Animation animation = new AlphaAnimation(0, 1);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(animationDuration);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						_questionHolder.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				_analysisHolder.startAnimation(animation);
			}
		}
	}

	private void onSelectAnswer(View view)
	{
		if (view != null) {
			for (int i=0; i<_answers.getChildCount(); i++) {
				WACustomButton subview = (WACustomButton)_answers.getChildAt(i);

				if (subview != null) {
					subview.setSelected(subview == view);
				}
			}

			// Grows the vote button by 20dp in width and 10dp in height from its current size,
			// once per bind.
			if (!_selected) {
				_selected = true;
				ResizeRelativeLayoutAnimation anim = new ResizeRelativeLayoutAnimation(_btnVote, _btnVote.getWidth() + DDUtils.dpToPxRounded(20), _btnVote.getHeight() + DDUtils.dpToPxRounded(10));
				anim.setDuration(animationDuration);
				_btnVote.startAnimation(anim);
			}
		}
	}

	public void onClick(View view)
	{
		if (view == _btnVote) {
			onVote();
		} else if (view instanceof WACustomButton) {
			onSelectAnswer(view);
		}
	}
}
