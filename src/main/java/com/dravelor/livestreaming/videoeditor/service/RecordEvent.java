package com.dravelor.livestreaming.videoeditor.service;

public enum RecordEvent {
    RECORD,
    RECORD_STARTED,
    RECORD_STOPPED,
    FINISH_SERVICE
}
