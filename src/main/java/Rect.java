import javax.microedition.lcdui.Graphics;

/**
 * Класс для создания прямоугольной области.
 * 
 */
public class Rect {
	/**
	 * Флаг для центрирования прямоугольной области по горизонтали в родительской.
	 */
final public static int ALIGN_HORIZONTAL_CENTER = 1 << 4;

	/**
	 * Флаг для центрирования прямоугольной области по вертикали в родительской.
	 */
final public static int ALIGN_VERTICAL_CENTER = 1 << 5;

final public static int ALIGN_RIGHT =   1;
final public static int ALIGN_LEFT = 2;
final public static int ALIGN_TOP = 4;
final public static int ALIGN_BOTTOM = 8;

	/** Позиция левого верхнего угла области по координате X. */
	public int left;
	/** Позиция левого верхнего угла области по координате Y. */
	public int top;
	/** Количество пикселов по ширине области. */
	public int width;
	/** Количество пикселов по высоте области. */
	public int height;
	

	/**
	 * Создаёт новый объект Rect с указанием координат левого верхнего угла и
	 * размеров.
	 * 
	 * @param left Координата левого верхнего угла по оси X.
	 * @param top Координата левого верхнего угла по оси Y.
	 * @param width Ширина области.
	 * @param height Высота области.
	 */
	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Создаёт новый объект Rect.
	 * 
	 */
	public Rect() {}

	public Rect(Rect rect) {
		left = rect.left;
		top = rect.top;
		width = rect.width;
		height = rect.height;
	}

	public Rect(Graphics gc) {
		left = gc.getClipX();
		width = gc.getClipWidth();
		top = gc.getClipY();
		height = gc.getClipHeight();
	}

	/**
	 * Reads the clip of gc into this rect, as the Rect(Graphics) constructor does.
	 */
	public final void readClip(Graphics gc) {
		left = gc.getClipX();
		width = gc.getClipWidth();
		top = gc.getClipY();
		height = gc.getClipHeight();
	}

	public final void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Копирует координаты и размеры из другой прямоугольной области.
	 * 
	 * @param r Прямоугольная область, значения которой копируются.
	 */
	public final void copyFrom(Rect r) {
		left = r.left;
		top = r.top;
		width = r.width;
		height = r.height;
	}

	/**
	 * Возвращает значение координаты по оси X (по горизонтали) правой границы прямоугольной
	 * области.
	 * 
	 * @return Координата правой границы по оси X.
	 */
	public final int getRight() {
		return left + width;
	}

	/**
	 * Устанавливает значение правой границы прямоугольной области по горизонтали.
	 * 
	 * @param right Координата правой границы.
	 */
	public final void setRight(int right) {
		width = right - left;
	}
	
	/**
	 * Возвращает значение координаты по оси Y (по вертикали) нижней границы прямоугольной
	 * области.
	 * 
	 * @return Координата нижней границы по оси Y.
	 */
	public final int getBottom() {
		return top + height;
	}

	/**
	 * Устанавливает значение нижней границы прямоугольной области по вертикали.
	 * 
	 * @param bottom Координата нижней границы.
	 */
	public final void setBottom(int bottom) {
		height = bottom - top;
	}

	/**
	 * Смещает прямоугольную область на указанное число пикселов.
	 * 
	 * @param left Величина смещения по горизонтали.
	 * @param top Величина смещения по вертикали.
	 * @return Указатель на исходный объект, для которого вызван метод.
	 */
	public final Rect offset(int left, int top) {
		this.left += left;
		this.top += top;
		return this;
	}

	/**
	 * Устанавливает значения координат левого верхнего угла прямоугольной области.
	 * 
	 * @param left Устанавливаемая координата левого верхнего угла по оси X.
	 * @param top Устанавливаемая координата левого верхнего угла по оси Y.
	 */
	public final void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
	}
	
	/**
	 * Изменяет размеры прямоугольной области.
	 * 
	 * @param dw
	 *            Power to increase (negative - decrease) width.
	 * @param dh
	 *            Power to increase (negative - decrease) height.
	 */
	public final void grow(int dw, int dh) {
		width += dw;
		height += dh;
	}

	/**
	 * Уменьшает или увеличивает размеры прямоугольной области, сохраняя неизменным центр
	 * прямоугольной области.
	 * 
	 * @param dw
	 *            Decrease/increase ratio for width.
	 * @param dh
	 *            Decrease/increase ratio for height.
	 * @return Created new region.
	 */
	public final Rect inset(int dw, int dh) {
		// This returns a new Rect and leaves this one unchanged. For example,
		// (0,0,100,50).inset(10,5) gives (10,5,80,40). Negative values grow the rect.
		return new Rect(left + dw, top + dh, width - (dw << 1), height - (dh << 1));
	}

	/**
	 * Устанавливает параметры прямоугольной области: ширина и высота.
	 * Отрицательные значения игнорируются.
	 * 
	 * @param width Текущая ширина области.
	 * @param height Текущая высота области.
	 */
	public final void setSizeIfValid(int width, int height) {
		// Zero is accepted. Only negative values are ignored.
		if (width >= 0)
			this.width = width;
		if (height >= 0)
			this.height = height;
	}

	/**
	 * Проверяет, имеет ли текущий объект нулевые размеры.
	 * 
	 * @return Возвращаемый результат: <code>true</code> - если у прямоугольной
	 *         области нулевая ширина или высота, <code>false</code> -
	 *         если нет.
	 */
	public final boolean isEmpty() {
		// Only exactly zero counts as empty. Negative sizes do not.
		return width == 0 || height == 0;
	}

	/**
	 * Вычисляет прямоугольную область, являющуюся пересечением двух
	 * прямоугольных областей.
	 * 
	 * @param b
	 *            Еще одна прямоугольная область, с которой производится
	 *            вычисление пересечения.
	 * @return <code>true</code> if the intersection is not empty.
	 */
	public final boolean intersect(Rect b) {
		int bottom = Math.min(getBottom(), b.getBottom());
		int right = Math.min(getRight(), b.getRight());
		if (top < b.top) top = b.top;
		if (left < b.left) left = b.left;

		setBottom(bottom);
		setRight(right);

		height = Math.max(0, height);
		width = Math.max(0, width);

		return !(width * height == 0);
	}


	/**
	 * Performs union by smallest surrounding figure.
	 * 
	 * @param b Other rectangle.
	 */
	public final void union(Rect b) {
		// An empty rect takes b whole, so its own position does not stretch the result. b is not
		// checked for emptiness. For example, (0,0,10,10) with (20,5,5,5) gives (0,0,25,10).
		if (isEmpty()) {
			copyFrom(b);
		} else {
			int a_left = Math.min(left, b.left);
			int a_top = Math.min(top, b.top);
			setBounds(a_left, a_top, Math.max(getRight(), b.getRight()) - a_left, Math.max(getBottom(), b.getBottom()) - a_top);
		}
	}

	/**
	 * Centers current rectangle area in parent rectangle area and overwrites
	 * values for positions of top left corner.
	 * 
	 * @param b
	 *            Interface instance containing parent rectangle area.
	 */
	public final void centerIn(Rect b) {
		left = b.left + ((b.width - width) >> 1);
		top = b.top + ((b.height - height) >> 1);
	}

	/**
	 * Centres rectangle area horizontally.
	 * 
	 * @param b
	 *            Interface instance containing parent rectangle area.
	 */
	public final void centerHorizontally(Rect b) {
		left = b.left + ((b.width - width) >> 1);
	}

	/**
	 * Aligns rectangle position inside specified parent rectangle.
	 * 
	 * @param parent Parent rectangle object instance.
	 * @param flags Align flags.
	 */
	public final void alignWithin(Rect parent, int flags) {
		// Later flags win. ALIGN_LEFT overrides ALIGN_RIGHT, and horizontal centering overrides
		// both. ALIGN_LEFT and ALIGN_TOP always give 0.
		if ((flags & ALIGN_RIGHT) != 0) {
			left = parent.getRight() - width;
		}
		if ((flags & ALIGN_LEFT) != 0) {
			left = 0;
		}
		if ((flags & ALIGN_TOP) != 0) {
			top = 0;
		}
		if ((flags & ALIGN_BOTTOM) != 0) {
			top = parent.getBottom() - height;
		}

		if ((flags & ALIGN_HORIZONTAL_CENTER) != 0) {
			left = (parent.width - width) >> 1;
		}
		
		if ((flags & ALIGN_VERTICAL_CENTER) != 0) {
			top = (parent.height - height) >> 1;
		}

		// Bit 31 adds the parent's origin only to the axes that were centred.
		if ((flags & 0x80000000) != 0) {
			if ((flags & ALIGN_HORIZONTAL_CENTER) != 0) {
				left += parent.left;
			}
			
			if ((flags & ALIGN_VERTICAL_CENTER) != 0) {
				top += parent.top;
			}
		}
	}

	/**
	 * Centers rectangle in specified widget.
	 * 
	 * @param parent
	 *            Parent widget to center rectangle in.
	 */
	public final void centerInScreen(Widget parent) {
		left = (parent.width - width) >> 1;
		top = (parent.height - height) >> 1;
	}

	/**
	 * Applies rectangle coordinates and sizes as clip values.
	 * 
	 * @param canvas Graphics object holding receiving clip setting.
	 */
	public final void applyClip(Graphics canvas) {
		canvas.setClip(left, top, width, height);
	}

	/**
	 * Intersects clip region with current rectangle area.
	 * 
	 * @param canvas
	 *            Graphics object holder for receiving new clip parameters.
	 * @return <code>true</code> if intersected region is not empty,
	 *         <code>false</code> - otherwise.
	 */
	public final boolean clipTo(Graphics canvas) {
		// This intersects with the current clip, unlike applyClip, which replaces it.
		canvas.clipRect(left, top, width, height);
		return (canvas.getClipWidth() * canvas.getClipHeight()) != 0;
	}
	
	/**
	 * Draws an outline around rectangle area.
	 * 
	 * @param canvas Graphics to draw outline on.
	 * @param color Outline color.
	 */
	public final void drawOutline(Graphics canvas, int color) {
		int tempColor = canvas.getColor();
		canvas.setColor(color);
		canvas.drawRect(left - 1, top - 1, width + 2, height + 2);
		// The caller's colour is restored after drawing.
		canvas.setColor(tempColor);
	}
	
}
