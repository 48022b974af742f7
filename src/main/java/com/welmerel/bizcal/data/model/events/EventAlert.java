package com.welmerel.bizcal.data.model.events;

public class EventAlert extends com.welmerel.bizcal.data.model.BaseAlert {
}
