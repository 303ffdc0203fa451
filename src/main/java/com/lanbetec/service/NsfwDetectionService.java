/*
 * Declares image content screening on uploaded files: a yes/no check, a detailed check that takes
 * a sensitivity string and returns a result object, and a probe for whether screening can run at
 * all. The two nested classes are plain mutable holders built through setters, with the result
 * object carrying a scores object.
 */
package com.lanbetec.service;

import org.springframework.web.multipart.MultipartFile;

public interface NsfwDetectionService {

    boolean isSafeImage(MultipartFile image);

    NsfwDetectionResult detectImage(MultipartFile image, String sensitivity);

    boolean isServiceAvailable();

    /**
     * Outcome of detectImage: safe is the verdict, reason a text explanation and scores the
     * per-category values; a new instance reads safe as false and reason and scores as null until
     * set.
     */
    class NsfwDetectionResult {
        private boolean safe;
        private String reason;
        private NsfwScores scores;

        public boolean isSafe() {
            return safe;
        }

        public void setSafe(boolean safe) {
            this.safe = safe;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public NsfwScores getScores() {
            return scores;
        }

        public void setScores(NsfwScores scores) {
            this.scores = scores;
        }
    }

    /**
     * Holds one double per category, each 0.0 until its setter is called; nothing here checks
     * their range or that they add up to any total.
     */
    class NsfwScores {
        private double drawings;
        private double hentai;
        private double neutral;
        private double porn;
        private double sexy;

        public double getDrawings() {
            return drawings;
        }

        public void setDrawings(double drawings) {
            this.drawings = drawings;
        }

        public double getHentai() {
            return hentai;
        }

        public void setHentai(double hentai) {
            this.hentai = hentai;
        }

        public double getNeutral() {
            return neutral;
        }

        public void setNeutral(double neutral) {
            this.neutral = neutral;
        }

        public double getPorn() {
            return porn;
        }

        public void setPorn(double porn) {
            this.porn = porn;
        }

        public double getSexy() {
            return sexy;
        }

        public void setSexy(double sexy) {
            this.sexy = sexy;
        }
    }
}
