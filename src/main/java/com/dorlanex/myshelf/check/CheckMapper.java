/*
 * Converts the receipts object under data into checks. parseChecks walks its keys, each key being
 * a check id, and parseCheck fills one check, handing the items object to the position parser.
 */
package com.dorlanex.myshelf.check;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CheckMapper {

    public static Check parseCheck(String checkId, JSONObject checkJsonObject) {
        try {
            Check check = new Check();
            check.id = checkId;
            check.checkNumber = checkJsonObject.getString("checknum");
            check.datetime = checkJsonObject.getLong("datetime");
            // Only a case-insensitive "sale" gives SALE; any other value, such as "refund",
            // becomes RETURN.
            if (checkJsonObject.getString("type").equalsIgnoreCase("sale")) {
                check.type = Check.CheckType.SALE;
            }else{
                check.type = Check.CheckType.RETURN;
            }
            check.payCash = checkJsonObject.getString("pay_cash");
            check.payCard = checkJsonObject.getString("pay_card");
            check.payBonus = checkJsonObject.getString("pay_bonus");
            check.amount = checkJsonObject.getString("amount");
            check.discount = checkJsonObject.getString("discount");
            check.warehouseId = checkJsonObject.getString("warehouse_id");
            check.warehouseName = checkJsonObject.getString("warehouse_name");
            // A missing or non-object items key throws here and makes the whole check null, unlike
            // a null result from the position parser, which the branch below turns into an empty
            // list.
            ArrayList<CheckPosition> checkPositions = CheckPositionMapper.parseCheckPositions(checkJsonObject.getJSONObject("items"));
            if(checkPositions != null){
                check.setPositions(checkPositions);
            }else{
                check.setPositions(new ArrayList<CheckPosition>()); // Тут при ошибке парсинга позиций - пустой список позиций
            }
            return check;
        } catch (Exception e) {
            Log.e(CheckMapper.class.getSimpleName(), "Error while parsing json object Check", e);
            return null;
        }
    }

    public static ArrayList<Check> parseChecks(JSONObject serverResponse) {
        ArrayList<Check> res = null;
        try {
            res = new ArrayList<>();
            JSONObject jsonChecks = serverResponse.getJSONObject("data").getJSONObject("receipts");
            Iterator<String> checkIds = jsonChecks.keys();
            // A check that fails to parse is added as a null element. The list itself is null only
            // when data or receipts is missing or a receipt value is not an object.
            while (checkIds.hasNext()) {
                String nextCheckId = checkIds.next();
                JSONObject jsonCheck = jsonChecks.getJSONObject(nextCheckId);
                Check check = parseCheck(nextCheckId, jsonCheck);
                res.add(check);
            }
        } catch (Exception e) {
            Log.e(CheckMapper.class.getSimpleName(), "Error while parsing server response", e);
            res = null;
        }
        return res;
    }


}
