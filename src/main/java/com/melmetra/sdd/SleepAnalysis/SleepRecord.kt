/*
 * Stores detected sleep as JSON spans, with one file per night covering 22:00 through 08:00:00.
 * SleepManager passes a status every second, and only continuous Sleeping is kept. A run is cut
 * into a span each time it reaches 60 seconds, and a shorter final span is flushed when the window
 * closes. Each span is appended to the in-memory list, and the whole list is rewritten to disk.
 * The list is loaded on the night's first Sleeping call and dropped once the window closes.
 */
package com.melmetra.sdd.SleepAnalysis

import android.content.Context
import android.content.ContextWrapper
import android.util.Log

import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONArray

class SleepRecord {
    private val _tag = "SleepTAG"
    /**
     * Start of the current run as yyyy-MM-dd HH:mm:ss; it moves forward after every save.
     */
    private var _startTimeStr = ""
    /**
     * Last status received, compared with the next one to detect a continuing run.
     */
    private var _curStatus = SleepStatus.UnKnown
    var _libPath = ""
    private var _savePath = ""
    /**
     * Null outside the window or before the night's first Sleeping call; SleepManager reads its
     * size for uploads.
     */
    var _records: MutableList<Any>? = null
    constructor(context: Context) {
        val filesDir = ContextWrapper(context).filesDir
        _libPath = "${filesDir.path}"
    }

    public fun recordStatus(status: SleepStatus) {
        val date: Date = Date()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // 八点时, 时间点记为 08:00:00
        val curTime = (if (hour == 8) SimpleDateFormat("yyyy-MM-dd 08:00:00") else simpleDateFormat).format(date)
        val fileName = curRecordFile()
        // Outside the night window nothing new is recorded. A non-empty list still sleeping is
        // flushed once more, with the current time as its end; then the next night starts afresh.
        if (fileName.length == 0) {
            if ((_records?.size ?: 0) > 0 && _curStatus == SleepStatus.Sleeping) {
                // Example: at 08:00:01 the window closes, and curTime is pinned to 08:00:00, so
                // the last span ends exactly at eight.
                saveData(curTime)
            }
            _records = null
            _curStatus = SleepStatus.UnKnown
            return
        }
        if (status != SleepStatus.Sleeping) { // 只记录睡眠状态;
            _curStatus = status
            return
        }
        // The file is read and _savePath set on the first Sleeping call of each night. A missing
        // or empty file starts an empty list.
        if (_records == null) {
            _savePath = "${_libPath}/${fileName}";
            Log.v(_tag, "savePath = $_savePath")
            _records = getArrayFromPath(_savePath) ?: ArrayList<Any>()
        }
        // _curStatus starts as UnKnown and follows every other status, so the first Sleeping call
        // after it takes the else branch and sets _startTimeStr before any timeDistance parse.
        if (_curStatus == status) { // 同一状态持续满 60 秒则保存
            val timeinterval = timeDistance(_startTimeStr, curTime)
            Log.v(_tag, "timeinterval = $timeinterval")
            // Example: a run started at 23:00:00 and a tick at 23:01:00 gives 60, so [23:00:00,
            // 23:01:00, 1] is saved and the next span starts at 23:01:00.
            if (_curStatus == SleepStatus.Sleeping && timeDistance(_startTimeStr, curTime) >= 60) {
                saveData(curTime)
                // Inside the window, hour 8 can only be 08:00:00; the list is emptied in memory
                // after the file has been written.
                if (hour == 8) {
                    _records?.clear()
                }
            }
        } else {
            _curStatus = status
            _startTimeStr = curTime // 重新记录一个状态, 时间开始点
        }
    }

    // 返回两个时间之间的秒数;
    private fun timeDistance(startTime: String, endTime: String): Int {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val begin = df.parse(startTime)
        val end = df.parse(endTime)
        val between = end.time - begin.time
        return (between / 1000).toInt()
    }

    // 记录文件以今天早上八点至次日凌晨八点进行记录;
    public fun curRecordFile(): String {
        // From 22:00:00 to 23:59:59, and at exactly 08:00:00, the name uses today's date. From
        // 00:00:00 to 07:59:59 it uses the date 24 hours back, and at any other time it is empty.
        // Month and day are not zero-padded.
        val date: Date = Date()
        val todayCalendar = Calendar.getInstance()
        var year: Int = todayCalendar.get(Calendar.YEAR)
        var month: Int = todayCalendar.get(Calendar.MONTH) + 1
        var day: Int = todayCalendar.get(Calendar.DAY_OF_MONTH)
        val hour: Int = todayCalendar.get(Calendar.HOUR_OF_DAY)
        val min: Int = todayCalendar.get(Calendar.MINUTE)
        val sec = todayCalendar.get(Calendar.SECOND)
        if (hour == 8 && (min > 0 || sec > 0)) {
            return ""
        }
        if (hour < 22 && hour > 8) {
            return ""
        }
        if (hour >= 0 && hour < 8) {
            val yesDate = Date(date.time - 24 * 3600 * 1000)
            todayCalendar.setTime(yesDate)
            year = todayCalendar.get(Calendar.YEAR)
            month = todayCalendar.get(Calendar.MONTH) + 1
            day = todayCalendar.get(Calendar.DAY_OF_MONTH)
        }
        return "${year}-${month}-${day}"
    }

    /**
     * Gives the same name format as curRecordFile for the moment 24 hours ago, whatever the hour.
     */
    public fun yestodayFile(): String {
        val date: Date = Date()
        val todayCalendar = Calendar.getInstance()
        val yesDate: Date = Date(date.time - 24 * 3600 * 1000)
        todayCalendar.setTime(yesDate)
        val year: Int = todayCalendar.get(Calendar.YEAR)
        val month = todayCalendar.get(Calendar.MONTH) + 1
        val day = todayCalendar.get(Calendar.DAY_OF_MONTH)
        return "${year}-${month}-${day}"
    }

    // 每条记录: [开始时间, 结束时间, 1];
    private fun saveData(curTime: String) {
        val numData: Int = 1;
        val data: Array<Any> = arrayOf(_startTimeStr, curTime, numData)
        _records?.add(data)
        synchronize();
        _startTimeStr = curTime; // 重新记录一个状态, 时间开始点
    }


    /**
     * Replaces the file at _savePath with the entire list. Arrays added by saveData and JSONArray
     * items read back both serialize as nested JSON arrays.
     */
    private fun synchronize() {
        val data = JSONArray(_records).toString()
        Log.v(_tag, "写入文件 $data")
        File(_savePath).writeText(data)
    }


    /**
     * Returns null for a missing or empty file so the caller starts an empty list; text that is
     * not a JSON array throws out of this method.
     */
    public fun getArrayFromPath(filePath: String): MutableList<Any>? {
        try {
            val data = File(filePath).readText()
            if (data.length == 0) {
                return null
            }
            val list = mutableListOf<Any>()
            val arr = JSONArray(data);
            val len = arr.length();
            for (i in 0..len - 1) {
                list.add(arr.get(i))
            }
            return list;
        } catch (e: FileNotFoundException) {
            return null
        }
    }
}
