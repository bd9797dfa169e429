/*
 * Draws a row of page dots, with the current page's dot in navy and the rest in light gray. init
 * stores the page count and current page, and sets a bottom-aligned, full-width layout whose
 * height is twice the radius dimension. It then precomputes one cell rectangle per page, placed by
 * xOffset, and onDraw draws a circle at each cell's center. setCurrentPage only stores the index,
 * and the dots change on the next draw.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.renvanix.l10s.R;

public class PageIndicator extends View {
	
	// リソース
	private final Resources res = getResources();
	
	// 定数
	private final int CELL_WIDTH = res.getDimensionPixelSize(R.dimen.indicator_cell_width);	// セル幅
	private final float SMALL_RADIUS = res.getDimension(R.dimen.indicator_radius);
	private final int currentColor = res.getColor(R.color.navy);
	private final int normalColor = res.getColor(R.color.lightgray2);
	
	// オブジェクト
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF[] rect;
	
	private int numberOfPages;
	private int currentPage;
	
	
	// コンストラクタ
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	
	public void init(int size, int page) {
		// ページ情報初期化
		numberOfPages = size;
		currentPage = page;
		// サイズ決め
		final int height = res.getDimensionPixelSize(R.dimen.indicator_radius) * 2;
		final FrameLayout.LayoutParams params = 
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height) {{
				gravity = Gravity.BOTTOM;
			}};
		setLayoutParams(params);
		rect = new RectF[size];
		// xOffset reads getWidth() at this moment, so the cell positions keep whatever width the
		// view had when init ran.
		float xOffset = xOffset();
		for(int i = 0; i < rect.length; i++) {
			rect[i] = new RectF(xOffset + CELL_WIDTH * i, 0, xOffset + CELL_WIDTH * (i + 1), height);
		}
	}
	
	// アクセサ
	public void setCurrentPage(int n) {
		currentPage = n;
	}
	
	// xオフセットを求める
	public float xOffset() {
		// Centers the row inside the padded width. Example: no padding, width 300, CELL_WIDTH 20,
		// 5 pages gives 150 − 50 = 100, so the cells span 100..200.
		return (getPaddingLeft() + 
				(getWidth() - getPaddingLeft() - getPaddingRight()) / 2 - CELL_WIDTH * numberOfPages / 2);
	}
	
	// ------------------------------------------
	// 仮想関数のオーバーライド
	// ------------------------------------------
	@Override
	public void onDraw(Canvas canvas) {
		if(numberOfPages == 0 || rect == null) {
			// 未初期化
			return;
		}
		for(int i = 0; i < numberOfPages; i++) {
			// A currentPage outside 0 to numberOfPages-1 leaves every dot gray.
			paint.setColor(i == currentPage ? currentColor : normalColor);
			canvas.drawCircle(rect[i].centerX(), rect[i].centerY(), SMALL_RADIUS, paint);
		}
	}
}
