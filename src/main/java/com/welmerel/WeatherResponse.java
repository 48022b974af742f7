package com.welmerel;

import java.util.List;

/**
 * Answer of the weather service: the current weather and the daily forecast, today first.
 */
public class WeatherResponse {

    private Weather currently;
    private Daily daily;

    public Weather getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public static class Daily {

        private List<Weather> data;

        public List<Weather> getData() {
            return data;
        }
    }
}
