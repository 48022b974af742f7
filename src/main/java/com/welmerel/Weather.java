package com.welmerel;

import com.google.gson.annotations.SerializedName;

/**
 * Weather of one moment (current conditions) or of one day (forecast), as the weather service
 * sends it. condition is an icon name such as "clear-day" or "rain" (see
 * WeatherUtil.getWeatherResource). Missing values stay null.
 */
public class Weather {

    @SerializedName("icon")
    private String condition;

    @SerializedName("temperature")
    private Double temp;

    @SerializedName("temperatureMin")
    private Double minTemp;

    @SerializedName("temperatureMax")
    private Double maxTemp;

    /**
     * Between 0 and 1.
     */
    @SerializedName("precipProbability")
    private Double rainProbability;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Double getTemp() {
        return temp;
    }

    public void setTemp(Double temp) {
        this.temp = temp;
    }

    public Double getMinTemp() {
        return minTemp;
    }

    public Double getMaxTemp() {
        return maxTemp;
    }

    public Double getRainProbability() {
        return rainProbability;
    }
}
