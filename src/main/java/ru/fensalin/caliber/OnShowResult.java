package ru.fensalin.caliber;

// интерфейс отображения результата запроса
public interface OnShowResult {
	
	// отобразить результат
	void showResult(Request request);
	
}
