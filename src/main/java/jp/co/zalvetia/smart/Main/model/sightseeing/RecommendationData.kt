package jp.co.zalvetia.smart.Main.model.sightseeing

/**
 * おすすめ詳細の一行（項目名と値）
 */
class RecommendationData(var name: String, var value: String?)
